<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Мобильные устройства</h1>
<form onsubmit="load(this.q.value);return false;"><input name="q" placeholder="MAC"> <button type="submit">Найти</button> <a href="rep_mobile_devices">Отчёт</a></form>
<table id="md"><thead><tr><th>MAC</th><th>Состояние</th><th>Первый раз</th><th>Последний раз</th><th>Запросов</th><th>Площадка</th></tr></thead><tbody></tbody></table>
<p id="total"></p>
<script>
function t(v) { return v ? new Date(v).toLocaleString() : ''; }
function load(q) {
    wnam.table('md', '/wnam/mobile_devices/page', ['mac', 'statusLabel', function (r) { return t(r.firstTime); }, function (r) { return t(r.lastTime); }, 'count', 'site'],
        {'search[value]': q || '', 'order[0][column]': 3, 'order[0][dir]': 'desc'}).then(function (res) { document.getElementById('total').textContent = 'Всего: ' + res.recordsTotal; });
}
load('');
</script>
<%@ include file="footer.jsp" %>
