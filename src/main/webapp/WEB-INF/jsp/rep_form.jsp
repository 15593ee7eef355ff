<%@ page pageEncoding="UTF-8" %>
<%-- Opens the period form of a report page: set "title" and "action" (the page's own mapping) before
     including; the page adds its own fields, then the submit button and </form>. --%>
<%@ include file="rep_menu.jsp" %>
<h1>${title}</h1>
<c:if test="${not empty bclient}"><p>Клиент: ${bclient.name}</p></c:if>
<c:if test="${not empty error}"><p class="error">${error}</p></c:if>
<script>
function repExport(url) {
    location.href = url + '?' + new URLSearchParams(new FormData(document.getElementById('repform'))).toString();
    return false;
}
</script>
<form method="post" action="${action}" id="repform">
<label>Период <select name="period">
<c:forEach var="p" items="1:1 час,6:6 часов,12:12 часов,24:сутки,168:неделя,744:месяц,2232:3 месяца,0:с ... по">
<c:set var="pv" value="${fn:substringBefore(p, ':')}"/>
<option value="${pv}" ${report.period == pv ? 'selected' : ''}>${fn:substringAfter(p, ':')}</option>
</c:forEach>
</select></label>
<label>с <input name="start" value="${report.start}" placeholder="дд.мм.гггг" size="19"></label>
<label>по <input name="end" value="${report.end}" placeholder="дд.мм.гггг" size="19"></label>
<c:if test="${not empty sites}">
<label>Площадка <select name="site"><option value="0">Все</option>
<c:forEach var="s" items="${sites}"><option value="${s.id}" ${s.id == report.site ? 'selected' : ''}>${s.id} ${s.address}</option></c:forEach>
</select></label>
</c:if>
<c:if test="${not empty report.startDate}"><p>Отчёт за ${report.startPeriod} — ${report.endPeriod}</p></c:if>
