<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Скорость передачи данных точки доступа"/><c:set var="action" value="rep_dit_speed_ap"/>
<%@ include file="rep_form.jsp" %>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<label>Точка доступа <select name="apMac"><c:forEach var="ap" items="${apList}"><option value="${ap.mac}" ${ap.mac == report.apMac ? 'selected' : ''}>${ap.name} ${ap.mac}</option></c:forEach></select></label>
<input type="hidden" name="type" value="chart">
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>Мбит/с</th><th>Входящий</th><th>Исходящий</th></tr>
<tr><td>Максимум</td><td>${maxReceived}</td><td>${maxSent}</td></tr>
<tr><td>Среднее</td><td>${avgReceived}</td><td>${avgSent}</td></tr>
<tr><td>Минимум</td><td>${minReceived}</td><td>${minSent}</td></tr></table>
<p><img src="rep_dit_speed_ap/images/chart.png" alt="график"></p>
</c:if>
<%@ include file="footer.jsp" %>
