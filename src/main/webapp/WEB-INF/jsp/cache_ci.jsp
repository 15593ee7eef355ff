<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Кэш подключений</h1>
<p>Всего записей: ${ci_total}, заполненных: ${fn:length(ci)}. <button onclick="reset('*')">Очистить всё</button></p>
<table><thead><tr><th>Ключ</th><th>MAC</th><th>IP</th><th>Телефон</th><th>Сервер</th><th>Порт</th><th>Площадка</th><th>Этап</th><th></th></tr></thead><tbody>
<c:forEach items="${ci}" var="i">
<tr><td>${fn:escapeXml(i.key)}</td><td>${fn:escapeXml(i.mac)}</td><td>${fn:escapeXml(i.ip)}</td><td>${fn:escapeXml(i.phone)}</td><td>${fn:escapeXml(i.server)}</td>
<td>${fn:escapeXml(i.portId)}</td><td>${fn:escapeXml(i.site)}</td><td>${i.phase}</td><td><a href="#" data-id="${fn:escapeXml(i.key)}" onclick="reset(this.dataset.id); return false">удалить</a></td></tr>
</c:forEach>
</tbody></table>
<script>
function reset(key) { wnam.post('/wnam/cache_ci/reset', {ctype: 'ci', key: key}).then(function (t) { alert(t); location.reload(); }, function (e) { alert(e.message); }); }
</script>
<%@ include file="footer.jsp" %>
