<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Площадки</h1>
<table id="sites"><thead><tr><th>Номер</th><th>Адрес</th><th>Тип</th><th>Родитель</th><th>Вкл.</th><th>Мин. с последнего входа</th><th></th></tr></thead><tbody></tbody></table>
<h2>Площадка</h2>
<form id="site" onsubmit="return false">
<p><label>Номер <input name="id" value="${nextnumber}"></label>
<label>Адрес <input name="address"></label>
<label>Тип <select name="type" onchange="loadParents(this.value)"><option value="REGION">Регион</option><option value="SITE" selected>Площадка</option><option value="ZONE">Зона</option><option value="WAP">Точка доступа</option></select></label>
<label>Родитель <select name="parent" id="parent"><option value="">-</option></select></label></p>
<p><label>Сервер доступа <select name="access_server"><option value="">-</option><c:forEach items="${as}" var="s"><option value="${s.id}">${fn:escapeXml(s.place)} ${s.ip}</option></c:forEach></select></label>
<label>Доп. серверы <input name="access_server_ext"></label>
<label>Подсети/MAC <input name="assigned_subnet"></label>
<label>Контакт <input name="contactName"></label>
<label>Категории <select name="categories" id="siteCategories" multiple size="3"></select></label>
<label><input type="checkbox" name="enabled" value="true"> Включена</label></p>
<p><label>Авторизация <select name="authParams.method"><option value="">-</option><c:forEach items="${accessMethods}" var="m"><option value="${m.name()}">${m.title}</option></c:forEach></select></label>
<label>Шаблон <input name="authParams.formName"></label>
<label>Перенаправление <select name="redirectParams.method"><option value="">-</option><option value="ORIGINAL">По запрошенной ссылке</option><option value="URL">На ссылку</option><option value="FORM">На форму</option></select></label>
<label>Ссылка <input name="redirectParams.redirectURL"></label>
<label>Ограничения <select name="limitParams.method"><option value="">-</option><option value="URL">URL</option><option value="FORM">Форма</option></select></label></p>
<p><button onclick="wnam.submit(this.form, '/wnam/sites/create')">Создать</button>
<button onclick="wnam.submit(this.form, '/wnam/sites/update')">Сохранить</button></p>
</form>
<h2>Дочерние площадки <span id="childOf"></span></h2>
<form id="childs" onsubmit="return false"><div id="childList"></div>
<button onclick="saveChilds()">Сохранить</button></form>
<h2>SSID</h2>
<form id="ssid" onsubmit="return false">
<label>Площадка <input name="siteId"></label> <label>Интерфейс <input name="wlaninterface"></label>
<label>SSID <input name="ssid"></label> <label><input type="checkbox" name="wpa2psk" value="true"> WPA2</label>
<label>Ключ <input name="pskkey"></label>
<button onclick="getSsid(this.form.siteId.value)">Прочитать</button>
<button onclick="wnam.post('/wnam/sites/ssid', {siteId: this.form.siteId.value, wlaninterface: this.form.wlaninterface.value, ssid: this.form.ssid.value, wpa2psk: this.form.wpa2psk.checked, pskkey: this.form.pskkey.value}).then(alert, function (e) { alert(e.message); })">Записать</button>
</form>
<h2>Категории</h2>
<table id="categories"><thead><tr><th>Категория</th><th></th></tr></thead><tbody></tbody></table>
<form onsubmit="return wnam.submit(this, '/wnam/sites/categories')"><input name="category"> <button>Добавить</button></form>
<script>
function send(method, url) {
    return fetch(url, {method: method, credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
}
function fill(form, obj) {
    Array.prototype.forEach.call(form.elements, function (el) {
        if (!el.name) { return; }
        var v = el.name.split('.').reduce(function (o, k) { return o == null ? null : o[k]; }, obj);
        if (el.type === 'checkbox') { el.checked = !!v; } else if (el.multiple) { Array.prototype.forEach.call(el.options, function (o) { o.selected = (v || []).indexOf(o.value) >= 0; }); } else { el.value = v == null ? '' : v; }
    });
}
function edit(id) { wnam.get('/wnam/sites/' + encodeURIComponent(id)).then(function (s) { var f = document.getElementById('site'); loadParents(s.type).then(function () { fill(f, s); }); }); }
function loadParents(type) {
    return wnam.get('/wnam/sites/parents/' + type).then(function (list) {
        var sel = document.getElementById('parent'); sel.innerHTML = '<option value="">-</option>';
        list.forEach(function (s) { var o = document.createElement('option'); o.value = s.id; o.textContent = s.id + ' ' + (s.address || ''); sel.appendChild(o); });
    });
}
function childs(id) {
    document.getElementById('childOf').textContent = id; document.getElementById('childs').dataset.id = id;
    wnam.get('/wnam/sites/childs/' + encodeURIComponent(id)).then(function (list) {
        var d = document.getElementById('childList'); d.innerHTML = '';
        list.forEach(function (s) { var l = document.createElement('label'); l.innerHTML = '<input type="checkbox" name="' + esc(s.id) + '"' + (s.selected ? ' checked' : '') + '> '; l.appendChild(document.createTextNode(s.id + ' ' + (s.address || '') + ' ')); d.appendChild(l); });
    });
}
function saveChilds() {
    var f = document.getElementById('childs'), data = {};
    Array.prototype.forEach.call(f.querySelectorAll('input:checked'), function (el) { data[el.name] = 'on'; });
    wnam.post('/wnam/sites/update_childs/' + encodeURIComponent(f.dataset.id), data).then(function () { location.reload(); }, function (e) { alert(e.message); });
}
function getSsid(id) { wnam.get('/wnam/sites/ssid/' + encodeURIComponent(id)).then(function (p) { fill(document.getElementById('ssid'), p); }, function (e) { alert(e.message); }); }
function flush(id) { wnam.post('/wnam/sites/flush', {siteId: id}).then(function (n) { alert('Закрыто сессий: ' + n); }, function (e) { alert(e.message); }); }
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function del(id) { if (confirm('Удалить?')) { send('DELETE', '/wnam/sites/delete?number=' + encodeURIComponent(id)); } }
function delCategory(id) { send('DELETE', '/wnam/sites/categories?id=' + encodeURIComponent(id)); }
wnam.table('sites', '/wnam/sites/page', ['id', 'address', 'typeV', 'parentV', 'enabled', 'lastUsedMin', function (s) {
    return act('edit', s.id, 'изменить') + act('childs', s.id, 'дочерние') + act('flush', s.id, 'сбросить сессии') + act('del', s.id, 'удалить');
}]);
wnam.table('categories', '/wnam/sites/categories/page', ['category', function (c) { return act('delCategory', c.id, 'удалить'); }]).then(function (res) {
    res.data.forEach(function (c) { document.getElementById('siteCategories').add(new Option(c.category, c.id)); });
});
loadParents('SITE');
</script>
<%@ include file="footer.jsp" %>
