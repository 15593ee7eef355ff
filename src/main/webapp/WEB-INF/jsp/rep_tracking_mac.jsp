<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трекинг устройств по точкам"/><c:set var="action" value="rep_tracking_mac"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Точка</th><th>Название</th><th>Зондов</th><th>Устройств (зонды)</th><th>Подключений</th><th>Устройств (подключения)</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.apmac}</td><td>${d.apname}</td><td>${d.probeCount}</td><td>${d.probeMacCount}</td><td>${d.associatedCount}</td><td>${d.associatedMacCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
