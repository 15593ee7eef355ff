<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<h1>Карта активных клиентов по площадкам</h1>
<c:if test="${not empty error}"><p class="error">${error}</p></c:if>
<p>Центр карты: ${center_x}, ${center_y}. Активных клиентов: ${c_active}</p>
<table><tr><th>Адрес</th><th>Широта</th><th>Долгота</th><th>Активные клиенты</th></tr>
<c:forEach var="s" items="${sites}"><tr><td>${s.address}</td><td>${s.x}</td><td>${s.y}</td><td>${s.active}</td></tr></c:forEach>
</table>
<%@ include file="footer.jsp" %>
