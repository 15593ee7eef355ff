<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Возвраты клиентов"/><c:set var="action" value="rep_customer_return"/>
<%@ include file="rep_form.jsp" %>
<label>Перерыв между визитами, мин <input name="interval" value="${report.interval}" size="5"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Возвратов</th><th>Клиенты</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.returns}</td><td>${d.users}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
