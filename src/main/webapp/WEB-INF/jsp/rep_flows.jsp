<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="title" value="Потоки клиента"/><c:set var="action" value="rep_flows"/>
<%@ include file="rep_form.jsp" %>
<label>Клиент (id) <input name="customerId" value="${report.customerId}"></label>
<label>Адрес <input name="url" value="${report.url}"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty customer}"><p>Клиент: ${customer.mac} ${customer.phone}</p></c:if>
<c:if test="${not empty data}">
<jsp:useBean id="dt" class="java.util.Date"/>
<table><tr><th>Время</th><th>Адрес</th><th>Пакеты</th><th>Байт</th></tr>
<c:forEach var="d" items="${data}"><c:set target="${dt}" property="time" value="${d.time}"/><tr><td><fmt:formatDate value="${dt}" pattern="dd.MM.yyyy HH:mm:ss"/></td><td>${d.url}</td><td>${d.frames}</td><td>${d.octets}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
