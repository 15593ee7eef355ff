<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Пол, возраст и город по соцсетям"/><c:set var="action" value="rep_auth_profile"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Пол</th><th>Возраст</th><th>Город</th><th>Клиенты</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.sex}</td><td>${d.age}</td><td>${d.location}</td><td>${d.count}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
