<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трекинг устройств по времени"/><c:set var="action" value="rep_tracking_time"/>
<%@ include file="rep_form.jsp" %>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период</th><th>Зондов</th><th>Устройств (зонды)</th><th>Подключений</th><th>Устройств (подключения)</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.probeCount}</td><td>${d.probeMacCount}</td><td>${d.associatedCount}</td><td>${d.associatedMacCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
