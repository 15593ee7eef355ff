<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трафик клиента по времени"/><c:set var="action" value="rep_customer_time"/>
<%@ include file="rep_form.jsp" %>
<label>Клиент (id) <input name="customerId" value="${report.customerId}"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty customer}"><p>Клиент: ${customer.mac} ${customer.phone}</p></c:if>
<c:if test="${not empty data}">
<table><tr><th>Период</th><th>Сессии</th><th>Клиенты</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.uniqCustomers}</td><td>${d.sentUnit}</td><td>${d.receivedUnit}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
