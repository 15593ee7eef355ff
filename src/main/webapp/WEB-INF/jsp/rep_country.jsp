<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Страны"/><c:set var="action" value="rep_country"/>
<%@ include file="rep_form.jsp" %>
<label>Число стран <input name="type" value="${report.type}" size="4"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Название</th><th>Клиенты</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.name}</td><td>${d.count}</td><td>${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
