<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Постоянные клиенты"/><c:set var="action" value="rep_customer_persistent"/>
<%@ include file="rep_form.jsp" %>
<label>Перерыв, мин <input name="interval" value="${report.interval}" size="5"></label>
<label>Число клиентов <input name="count" value="${report.count}" size="4"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>MAC</th><th>Телефон</th><th>Визиты</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.mac}</td><td>${d.phone}</td><td>${d.sessions}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
