<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_menu.jsp" %>
<h1>Карта площадок</h1>
<p>Центр: ${center_x}, ${center_y}. Цвет — давность последнего подключения (зелёный: до часа, жёлтый: до суток, оранжевый: до недели, красный: дольше, серый: не было).</p>
<table><tr><th>Площадка</th><th>Широта</th><th>Долгота</th><th>Активность</th></tr>
<c:forEach var="s" items="${sites}"><tr><td>${s.address}</td><td>${s.x}</td><td>${s.y}</td><td style="background:${s.color}">&nbsp;</td></tr></c:forEach>
</table>
<%@ include file="footer.jsp" %>
