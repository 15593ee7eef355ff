<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Пул номеров для звонков</h1>
<table><thead><tr><th>Номер</th><th>Попыток</th><th>Подтверждений</th><th>MAC</th><th>IP</th><th>Площадка</th><th>Звонили с</th></tr></thead><tbody>
<c:forEach items="${pool}" var="p">
<tr><td>${fn:escapeXml(p.phone)}</td><td>${p.attempts}</td><td>${p.confirms}</td><td>${fn:escapeXml(p.mac)}</td><td>${fn:escapeXml(p.ip)}</td><td>${fn:escapeXml(p.site_id)}</td><td>${fn:escapeXml(p.calling_phone)}</td></tr>
</c:forEach>
</tbody></table>
<%@ include file="footer.jsp" %>
