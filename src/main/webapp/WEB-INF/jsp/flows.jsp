<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Потоки сессии</h1>
<form method="get" action="/wnam/flows"><label>Сессия <input name="sessionId" value="${fn:escapeXml(session.id)}${empty session ? fn:escapeXml(param.sessionId) : ''}"></label> <button>Показать</button></form>
<c:if test="${not empty session}">
<p>MAC ${fn:escapeXml(session.mac)}, IP ${fn:escapeXml(session.ip)}<c:if test="${not empty customer}">, клиент ${fn:escapeXml(customer.login)} ${fn:escapeXml(customer.phone)}</c:if><c:if test="${not empty site}">, площадка ${fn:escapeXml(site.id)} ${fn:escapeXml(site.address)}</c:if></p>
<table id="flows"><thead><tr><th>Время</th><th>URL</th><th>Пакетов</th><th>Байт</th></tr></thead><tbody></tbody></table>
<p id="total"></p>
<script>
wnam.post('/wnam/flows/page', {sessionId: '${fn:escapeXml(session.id)}', start: 0, length: 500}).then(function (t) {
    var res = JSON.parse(t), body = document.querySelector('#flows tbody');
    res.data.forEach(function (f) {
        var tr = document.createElement('tr');
        [new Date(f.time).toLocaleString(), f.url, f.frames, f.octets].forEach(function (v) { var td = document.createElement('td'); td.textContent = v == null ? '' : v; tr.appendChild(td); });
        body.appendChild(tr);
    });
    document.getElementById('total').textContent = 'Всего: ' + res.recordsTotal;
});
</script>
</c:if>
<%@ include file="footer.jsp" %>
