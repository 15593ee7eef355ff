<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Точки доступа</h1>
<table id="waps"><thead><tr><th>MAC</th><th>Имя</th><th>Производитель</th><th>Модель</th><th>Место</th><th>Площадка</th><th>Вкл.</th><th>Клиенты (всего)</th><th></th></tr></thead><tbody></tbody></table>
<h2>Точка доступа</h2>
<form id="wap" onsubmit="return wnam.submit(this, '/wnam/waps/update')">
<input type="hidden" name="id">
<p><label>MAC <input name="mac" readonly></label> <label>Имя <input name="name"></label>
<label>Производитель <input name="vendor"></label> <label>Модель <input name="model"></label> <label>Место <input name="place"></label></p>
<p><label>Сервер доступа <select name="accessServer"><option value="">-</option><c:forEach items="${as}" var="s"><option value="${s.id}">${fn:escapeXml(s.place)} ${s.ip}</option></c:forEach></select></label>
<label>Площадка <select name="siteId" id="siteId"><option value="">-</option></select></label>
<label><input type="checkbox" name="enabled" value="true"> Включена</label></p>
<p><button>Сохранить</button></p>
</form>
<h2>Импорт с сервера доступа</h2>
<form onsubmit="wnam.post('/wnam/waps/import', {serverId: this.serverId.value, serverKey: this.serverKey.value}).then(function (t) { alert(t); location.reload(); }, function (e) { alert(e.message); }); return false">
<label>Сервер <select name="serverId"><c:forEach items="${as}" var="s"><option value="${s.id}">${fn:escapeXml(s.type)} ${s.ip} ${fn:escapeXml(s.place)}</option></c:forEach></select></label>
<label>Ключ <input name="serverKey"></label> <button>Импортировать</button>
</form>
<script>
var waps = {};
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function edit(mac) {
    var w = waps[mac];
    Array.prototype.forEach.call(document.getElementById('wap').elements, function (el) {
        if (!el.name) { return; }
        if (el.type === 'checkbox') { el.checked = !!w[el.name]; } else { el.value = w[el.name] == null ? '' : w[el.name]; }
    });
}
function del(mac) { if (confirm('Удалить?')) { wnam.post('/wnam/waps/delete', {mac: mac}).then(function () { location.reload(); }, function (e) { alert(e.message); }); } }
wnam.get('/wnam/waps/sites').then(function (res) {
    var sel = document.getElementById('siteId');
    res.data.forEach(function (s) { var o = document.createElement('option'); o.value = s.id; o.textContent = s.id + ' ' + (s.address || ''); sel.appendChild(o); });
});
wnam.post('/wnam/waps/page').then(function (t) {
    var body = document.querySelector('#waps tbody');
    JSON.parse(t).data.forEach(function (w) {
        waps[w.mac] = w;
        var tr = document.createElement('tr');
        [w.mac, w.name, w.vendor, w.model, w.place, w.site, w.enabled, w.activeCustomers + ' (' + w.totalCustomers + ')'].forEach(function (v) {
            var td = document.createElement('td'); td.textContent = v == null ? '' : v; tr.appendChild(td);
        });
        var td = document.createElement('td'); td.innerHTML = act('edit', w.mac, 'изменить') + act('del', w.mac, 'удалить'); tr.appendChild(td);
        body.appendChild(tr);
    });
});
</script>
<%@ include file="footer.jsp" %>
