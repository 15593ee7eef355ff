<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<h1>${stadium}: подключения в реальном времени</h1>
<form id="fifaform" onsubmit="return fifaLoad()">
<label>Период <select name="period"><option value="15">15 минут</option><option value="60">1 час</option><option value="180">3 часа</option><option value="0">с ... по</option></select></label>
<label>с <input name="start" placeholder="дд.мм.гггг чч:мм:сс" size="19"></label>
<label>по <input name="end" placeholder="дд.мм.гггг чч:мм:сс" size="19"></label>
<label>Площадки <select name="sites" multiple><c:forEach var="s" items="${sites}"><option value="${s.id}">${s.id} ${s.address}</option></c:forEach></select></label>
<label><input type="checkbox" name="frequences"> по диапазонам</label>
<button type="submit">Показать</button>
<a href="#" onclick="return fifaExport('html')">HTML</a> <a href="#" onclick="return fifaExport('xls')">XLS</a>
</form>
<p id="match"></p>
<table><tr><th></th><th>Wi-Fi</th><th>Интернет</th><th>Получено, МБ</th><th>Отправлено, МБ</th></tr>
<tr><td>Всего</td><td id="tw"></td><td id="ti"></td><td id="tr"></td><td id="ts"></td></tr>
<tr><td>Сейчас</td><td id="cw"></td><td id="ci"></td><td id="cr"></td><td id="cs"></td></tr></table>
<p><canvas id="chart" width="900" height="300"></canvas></p>
<script>
var fifaData = null;
function fifaParams() {
    var f = document.getElementById('fifaform');
    return {period: +f.period.value, start: f.start.value, end: f.end.value, frequences: f.frequences.checked,
        sites: Array.from(f.sites.selectedOptions).map(function (o) { return o.value; })};
}
function fifaJson(url, body) {
    return fetch(url, {method: 'POST', credentials: 'same-origin', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)});
}
function fifaLoad() {
    fifaJson('rep_fifa', fifaParams()).then(function (r) { return r.json(); }).then(function (d) {
        fifaData = d;
        document.getElementById('match').textContent = d.match ? 'Матч: ' + d.match.teams : '';
        [['tw', d.total.wifi], ['ti', d.total.internet], ['tr', d.total.received], ['ts', d.total.sent],
         ['cw', d.current.wifi], ['ci', d.current.internet], ['cr', d.current.received], ['cs', d.current.sent]]
            .forEach(function (p) { document.getElementById(p[0]).textContent = p[1]; });
        var c = document.getElementById('chart'), g = c.getContext('2d'), t = d.traffic || [];
        var max = Math.max.apply(null, [1].concat(t.map(function (x) { return Math.max(x.wifiDevices, x.internetDevices); })));
        g.fillStyle = '#fff'; g.fillRect(0, 0, c.width, c.height);
        [['wifiDevices', '#f5a35b'], ['internetDevices', '#007fe0']].forEach(function (s) {
            g.strokeStyle = s[1]; g.beginPath();
            t.forEach(function (x, i) { g.lineTo(i * c.width / Math.max(1, t.length - 1), c.height - x[s[0]] * (c.height - 10) / max); });
            g.stroke();
        });
    });
    return false;
}
function fifaExport(format, url) {
    if (!fifaData) { alert('Сначала покажите отчёт'); return false; }
    var data = Object.assign({}, fifaData, {chart: document.getElementById('chart').toDataURL('image/png')});
    fifaJson('rep_fifa/chart', data).then(function () { location.href = (url || 'rep_fifa/') + format; });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
