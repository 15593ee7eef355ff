<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Авторизации через соцсети"/><c:set var="action" value="rep_auth"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период</th><th>По соцсетям</th><th>Прочие</th><th>Всего</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.title}</td><td><c:forEach var="e" items="${d.sessions}">${e.key}: ${e.value} </c:forEach></td><td>${d.otherSessions}</td><td>${d.all}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
