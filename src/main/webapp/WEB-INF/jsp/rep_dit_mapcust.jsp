<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Карта клиентов по площадкам"/><c:set var="action" value="rep_dit_mapcust"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<p>Центр карты: ${center_x}, ${center_y}. Клиентов: ${c_active}, активных точек доступа: ${c_ap_active}</p>
<table><tr><th>Адрес</th><th>Широта</th><th>Долгота</th><th>Клиенты</th><th>Активные точки</th></tr>
<c:forEach var="s" items="${sitesNumCust}"><tr><td>${s.address}</td><td>${s.x}</td><td>${s.y}</td><td>${s.active}</td><td>${s.ap_active}</td></tr></c:forEach>
</table>
<%@ include file="footer.jsp" %>
