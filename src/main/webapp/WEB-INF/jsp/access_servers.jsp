<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Серверы доступа</h1>
<table id="servers"><thead><tr><th>Тип</th><th>IP</th><th>Место</th><th>Вкл.</th><th>Мин. с последнего ответа</th><th></th></tr></thead><tbody></tbody></table>
<h2>Сервер доступа</h2>
<form id="server" onsubmit="return wnam.submit(this, '/wnam/access_servers/update')">
<input type="hidden" name="id">
<p><label>Тип <input name="type" list="types"></label>
<datalist id="types"><option>Mikrotik</option><option>pfSense</option><option>Linux</option><option>ISG</option><option>UniFi</option><option>Cisco WLC</option><option>Aruba</option><option>Huawei</option><option>Ruckus</option><option>Juniper</option><option>Keenetic</option><option>CoovaChilli</option></datalist>
<label>IP <input name="ip"></label> <label>Реальный IP <input name="realIp"></label>
<label>Место <input name="place"></label> <label>Имя устройства <input name="devname"></label></p>
<p><label>Логин <input name="login"></label> <label>Пароль <input name="password" type="password"></label>
<label>Комментарий <input name="comment"></label></p>
<p><label><input type="checkbox" name="enabled" value="true"> Включен</label>
<label><input type="checkbox" name="acct" value="true"> Принимать accounting</label>
<label><input type="checkbox" name="swap" value="true"> Обмен счётчиков</label>
<label><input type="checkbox" name="getname" value="true"> Получать имя</label>
<label><input type="checkbox" name="netflow" value="true"> NetFlow</label></p>
<p><button>Сохранить</button> <button type="button" onclick="this.form.reset(); this.form.id.value = ''">Новый</button></p>
</form>
<c:if test="${not empty domru_billings}"><h2>Биллинги</h2><ul><c:forEach items="${domru_billings}" var="b"><li>${fn:escapeXml(b.name)} (${fn:escapeXml(b.code)})</li></c:forEach></ul></c:if>
<script>
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function edit(id) {
    wnam.get('/wnam/access_servers/' + encodeURIComponent(id)).then(function (s) {
        Array.prototype.forEach.call(document.getElementById('server').elements, function (el) {
            if (!el.name) { return; }
            if (el.type === 'checkbox') { el.checked = !!s[el.name]; } else { el.value = s[el.name] == null ? '' : s[el.name]; }
        });
    });
}
function del(id) { if (confirm('Удалить?')) { wnam.post('/wnam/access_servers/delete', {serverId: id}).then(function () { location.reload(); }, function (e) { alert(e.message); }); } }
function flush(id) { wnam.post('/wnam/access_servers/flush', {serverId: id}).then(function (n) { alert('Закрыто сессий: ' + n); }, function (e) { alert(e.message); }); }
function stat(id) { wnam.get('/wnam/access_servers/stat/' + encodeURIComponent(id)).then(function (m) { alert('Запросов RADIUS: ' + m.radiusCounter); }); }
wnam.table('servers', '/wnam/access_servers/page', ['type', 'ip', 'place', 'enabled', 'lastReachableMin', function (s) {
    return act('edit', s.id, 'изменить') + act('stat', s.id, 'статистика') + act('flush', s.id, 'сбросить сессии') + act('del', s.id, 'удалить');
}]);
</script>
<%@ include file="footer.jsp" %>
