<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Незавершённые авторизации</h1>
<p>Запись хранится ${timeout} с.</p>
<form method="post" action="/wnam/incomplete">
<table><thead><tr><th></th><th>Телефон</th><th>MAC</th><th>Производитель</th><th>IP</th><th>Площадка</th><th>Попыток</th></tr></thead><tbody>
<c:forEach items="${data}" var="i">
<tr><td><input type="checkbox" name="id[]" value="${fn:escapeXml(i.smsStat.phone)}"></td><td>${fn:escapeXml(i.smsStat.phone)}</td><td>${fn:escapeXml(i.smsStat.mac)}</td>
<td>${fn:escapeXml(i.smsStat.vendor)}</td><td>${fn:escapeXml(i.smsStat.ip)}</td><td>${fn:escapeXml(i.smsStat.site)}</td><td>${i.attempts}</td></tr>
</c:forEach>
</tbody></table>
<p><button type="submit">Удалить отмеченные</button> <a href="/wnam/incomplete">Обновить</a></p>
</form>
<%@ include file="footer.jsp" %>
