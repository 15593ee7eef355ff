<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_menu.jsp" %>
<h1>Недоставленные SMS</h1>
<script>function repExport(url) { location.href = url + '?' + new URLSearchParams(new FormData(document.getElementById('repform'))).toString(); return false; }</script>
<form method="post" action="rep_undeliveredsms" id="repform">
<label>Период <select name="period">
<c:forEach var="p" items="5:5 минут,15:15 минут,60:1 час,360:6 часов,1440:сутки,10080:неделя,44640:месяц">
<c:set var="pv" value="${fn:substringBefore(p, ':')}"/>
<option value="${pv}" ${report.period == pv ? 'selected' : ''}>${fn:substringAfter(p, ':')}</option>
</c:forEach></select></label>
<label>Операторов/стран <input name="countryLimit" value="${report.countryLimit}" size="3"></label>
<label>Порог недоставки, % <input name="undeliveredLimit" value="${report.undeliveredLimit}" size="3"></label>
<label><input type="checkbox" name="confirmed" value="true" ${report.confirmed ? 'checked' : ''}> по подтверждению</label>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_undeliveredsms/html')">HTML</a> <a href="#" onclick="return repExport('rep_undeliveredsms/xls')">XLS</a> <a href="#" onclick="return repExport('rep_undeliveredsms/csv')">CSV</a>
</form>
<c:if test="${not empty data}">
<p>Отчёт за ${report.startPeriod} — ${report.endPeriod}</p>
<c:forEach var="part" items="Операторы:operators,Страны:countries">
<h2>${fn:substringBefore(part, ':')}</h2>
<table><tr><th>Оператор/страна</th><th>Отправлено</th><th>Доставлено</th><th>%</th><th>Подтверждено</th><th>%</th></tr>
<c:forEach var="d" items="${data[fn:substringAfter(part, ':')]}"><tr><td>${d.operator}</td><td>${d.sent}</td><td>${d.delivered}</td><td>${d.percentd}</td><td>${d.confirmed}</td><td>${d.percentc}</td></tr></c:forEach>
</table>
</c:forEach>
</c:if>
<%@ include file="footer.jsp" %>
