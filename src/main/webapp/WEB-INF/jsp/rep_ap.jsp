<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трафик по точкам доступа"/><c:set var="action" value="rep_ap"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<p>Точек: ${apcount}, сессий: ${total_sessions}, получено: ${total_received}, отправлено: ${total_sent}</p>
<table><tr><th>Точка</th><th>Название</th><th>Площадка</th><th>Сессии</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.param1}</td><td>${d.param2}</td><td>${d.sessions}</td><td>${d.sentUnit}</td><td>${d.receivedUnit}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
