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
// the page polls /wnam/logs/data; the same text is sent over STOMP (/wnam/ws, topic /topic/logs)
function poll() {
    if (document.getElementById('live').checked) {
        fetch('/wnam/logs/data', {credentials: 'same-origin'}).then(function (r) { return r.text(); }).then(function (t) { document.getElementById('log').textContent = t; });
    }
}
poll();
setInterval(poll, 2000);
</script>
<%@ include file="footer.jsp" %>
