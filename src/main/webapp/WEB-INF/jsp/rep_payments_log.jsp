<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="title" value="Журнал платежей"/><c:set var="action" value="rep_payments_log"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not pay}"><p><b>Платный доступ не разрешён лицензией</b></p></c:if>
<c:if test="${not empty data}">
<p>Итого: ${balance}</p>
<jsp:useBean id="dt" class="java.util.Date"/>
<table><tr><th>Время</th><th>Клиент</th><th>Телефон</th><th>Площадка</th><th>Счёт</th><th>Заказ</th><th>Тариф</th><th>Сумма</th></tr>
<c:forEach var="d" items="${data}"><c:set target="${dt}" property="time" value="${d.time}"/><tr><td><fmt:formatDate value="${dt}" pattern="dd.MM.yyyy HH:mm:ss"/></td><td>${d.customerId}</td><td>${d.phone}</td><td>${d.siteId}</td><td>${d.invoiceId}</td><td>${d.orderId}</td><td>${d.tariffId}</td><td>${d.amount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
