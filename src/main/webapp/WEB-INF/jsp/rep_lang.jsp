<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Языки клиентов"/><c:set var="action" value="rep_lang"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Язык</th><th>Клиенты</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.name}</td><td>${d.count}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
