<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Сессии</h1>
<c:if test="${not empty customer}"><p>Клиент: ${fn:escapeXml(customer.login)} ${fn:escapeXml(customer.phone)} <a href="/wnam/customers?mac=${fn:escapeXml(customer.mac)}">карточка</a></p></c:if>
<form id="search" onsubmit="load(); return false">
<label>Поиск <input name="search[value]"></label> <label>MAC <input name="mac" value="${fn:escapeXml(mac)}"></label>
<label>Площадка <select name="site"><option value="">все</option><c:forEach items="${sites}" var="s"><option value="${fn:escapeXml(s.id)}">${fn:escapeXml(s.id)} ${fn:escapeXml(s.address)}</option></c:forEach></select></label>
<label>Начаты за <select name="createTime"><option value="0">всё время</option><option value="60">час</option><option value="1440">сегодня</option></select></label>
<label><input type="checkbox" name="activeSessions" value="true"> Только активные</label>
<button>Найти</button>
</form>
<p>Для MAC из поиска: <button onclick="macOp('flush')">Закрыть активную сессию</button>
<button onclick="toList('WHITE')">В белый список</button> <button onclick="toList('BLACK')">В чёрный список</button> <button onclick="toList('VIP')">Без рекламы</button>
<button onclick="if (confirm('Удалить все сессии MAC?')) macOp('delete')">Удалить сессии</button></p>
<table id="sessions"><thead><tr><th>MAC</th><th>IP</th><th>Начало</th><th>Окончание</th><th>Принято</th><th>Отправлено</th><th>Площадка</th><th></th></tr></thead><tbody></tbody></table>
<p id="total"></p>
<pre id="details"></pre>
<script>
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function date(t) { return t ? new Date(t).toLocaleString() : ''; }
function params() { var p = {}; new FormData(document.getElementById('search')).forEach(function (v, k) { p[k] = v; }); return p; }
function load() {
    wnam.table('sessions', '/wnam/sessions/page', ['mac', 'ip', function (s) { return date(s.startTime); }, function (s) { return s.endTime ? date(s.endTime) : 'активна'; }, 'received', 'sent', 'siteId',
        function (s) { return act('details', s.id, 'подробно') + '<a href="/wnam/flows?sessionId=' + encodeURIComponent(s.id) + '">потоки</a> ' + act('stop', s.id, 'закрыть') + act('block', s.id, 'закрыть и блокировать'); }], params())
        .then(function (res) { document.getElementById('total').textContent = 'Всего: ' + res.recordsTotal; });
}
function details(id) { wnam.get('/wnam/sessions/get', {id: id}).then(function (w) { document.getElementById('details').textContent = JSON.stringify(w, null, 1); }); }
function done() { load(); }
function fail(e) { alert(e.message); }
function stop(id) { wnam.post('/wnam/sessions/stop', {sessionId: id, isBlock: false}).then(done, fail); }
function block(id) { wnam.post('/wnam/sessions/stop', {sessionId: id, isBlock: true}).then(done, fail); }
function macOp(op) { wnam.post('/wnam/sessions/' + op, {mac: params().mac}).then(done, fail); }
function toList(list) { wnam.post('/wnam/sessions/to_list', {mac: params().mac, list: list}).then(function (ok) { alert(ok === 'true' ? 'Готово' : 'Клиент не найден'); }, fail); }
load();
</script>
<%@ include file="footer.jsp" %>
