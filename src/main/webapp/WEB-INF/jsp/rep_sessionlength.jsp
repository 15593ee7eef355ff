<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Длительность сессий"/><c:set var="action" value="rep_sessionlength"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Длительность</th><th>Сессии</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period_range}</td><td>${d.users}</td><td>${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
