<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Журнал</h1>
<form onsubmit="return wnam.submit(this, '/wnam/logs/filter')">
<label>IP <input name="ip" value="${fn:escapeXml(logFilter.ip)}"></label> <label>MAC <input name="mac" value="${fn:escapeXml(logFilter.mac)}"></label>
<label>Телефон <input name="phone" value="${fn:escapeXml(logFilter.phone)}"></label>
<label>Площадка <select name="site"><option value="">все</option><c:forEach var="s" items="${sites}"><option value="${s.id}" ${s.id == logFilter.site ? 'selected' : ''}>${s.id} ${fn:escapeXml(s.address)}</option></c:forEach></select></label>
<label><input type="checkbox" name="file" value="true" ${logFilter.file ? 'checked' : ''}> остальное в файл</label>
<button type="submit">Применить фильтр</button>
</form>
<p><label><input type="checkbox" id="live" checked> обновлять</label></p>
<pre id="log"></pre>
<script>
// the live feed: STOMP 1.2 over SockJS's raw websocket (/wnam/ws/websocket); SEND /app/log-data gets the current
// log, then /topic/logs brings it again at each change; GET /wnam/logs/data is the first fill (the server may
// take the SEND before the SUBSCRIBE)
fetch('/wnam/logs/data', {credentials: 'same-origin'}).then(function (r) { return r.text(); }).then(function (t) { document.getElementById('log').textContent = t; });
var ws = new WebSocket((location.protocol == 'https:' ? 'wss://' : 'ws://') + location.host + '/wnam/ws/websocket');
function frame(cmd, headers) {
    var f = cmd + '\n';
    for (var k in headers) f += k + ':' + headers[k] + '\n';
    return f + '\n\0';
}
ws.onopen = function () { ws.send(frame('CONNECT', {'accept-version': '1.2', host: location.hostname})); };
ws.onmessage = function (e) {
    var cmd = e.data.split('\n', 1)[0];
    if (cmd == 'CONNECTED') {
        ws.send(frame('SUBSCRIBE', {id: 'logs', destination: '/topic/logs'}));
        ws.send(frame('SEND', {destination: '/app/log-data'}));
    } else if (cmd == 'MESSAGE' && document.getElementById('live').checked) {
        document.getElementById('log').textContent = e.data.substring(e.data.indexOf('\n\n') + 2).replace(/\0\s*$/, '');
    }
};
</script>
<%@ include file="footer.jsp" %>
