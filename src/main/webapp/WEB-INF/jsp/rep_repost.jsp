<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Репосты"/><c:set var="action" value="rep_repost"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период</th><th>Сессии</th><th>Репосты</th><th>Друзей охвачено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.title}</td><td>${d.sessions}</td><td>${d.reposts}</td><td>${d.friends}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
