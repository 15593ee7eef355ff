<%@ page pageEncoding="UTF-8" %>
<%-- Opens the period form of an advertising report page: set "title" and "action" before including;
     the page adds its own filters, then the submit button and </form>. --%>
<p><a href="advhome">Реклама</a> | Отчёты: <a href="advrep_time">по времени</a> | <a href="advrep_site">по площадкам</a> |
<a href="advrep_company">по кампаниям</a> | <a href="advrep_adv">по рекламодателям</a></p>
<h1>${title}</h1>
<c:if test="${not empty bclient}"><p>Клиент: ${bclient.name}</p></c:if>
<c:if test="${not empty error}"><p class="error">${error}</p></c:if>
<form method="post" action="${action}">
<label>Период <select name="period">
<c:forEach var="p" items="1:1 час,6:6 часов,12:12 часов,24:сутки,168:неделя,744:месяц,0:с ... по">
<c:set var="pv" value="${fn:substringBefore(p, ':')}"/>
<option value="${pv}" ${report.period == pv ? 'selected' : ''}>${fn:substringAfter(p, ':')}</option>
</c:forEach>
</select></label>
<label>с <input name="start" value="${report.start}" placeholder="дд.мм.гггг" size="10"></label>
<label>по <input name="end" value="${report.end}" placeholder="дд.мм.гггг" size="10"></label>
<c:if test="${not empty report.startDate}"><p>Отчёт за ${report.startPeriod} — ${report.endPeriod}</p></c:if>
