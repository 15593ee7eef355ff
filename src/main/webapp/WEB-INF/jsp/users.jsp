<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Пользователи</h1>
<table id="users"><thead><tr><th>Логин</th><th>Роль</th><th>Вкл.</th><th>E-mail</th><th>Компания</th><th>Последний IP</th><th>Создан</th><th>Последний вход</th><th></th></tr></thead><tbody></tbody></table>
<h2>Пользователь</h2>
<form id="user" onsubmit="return false">
<p><label>Логин <input name="login"></label>
<label>Роль <select name="role"><option value="ADMIN">Администратор</option><option value="OPERATOR">Оператор</option><option value="OPERATORLIM">Оператор (огр.)</option><option value="VIEWER">Наблюдатель</option><option value="PORTAL">Редактор страниц</option>
<c:if test="${feat_siteowner}"><option value="SITEOWNER">Владелец площадки</option><option value="CLIENTMANAGER">Менеджер клиентов</option></c:if>
<c:if test="${feat_bclients}"><option value="PROVIDERMANAGER">Менеджер провайдера</option></c:if>
<c:if test="${feat_adv}"><option value="ADVAGENT">Рекламный агент</option><option value="ADVERTISER">Рекламодатель</option></c:if></select></label>
<label><input type="checkbox" name="enabled" value="true" checked> Включен</label></p>
<p><label>Пароль <input name="password" type="password"></label> <label>Повтор <input name="password2" type="password"></label></p>
<p><label>E-mail <input name="email"></label> <label>Компания <input name="companyName"></label> <label>Внешний ID <input name="extId"></label>
<label><input type="checkbox" name="resetPass" value="true"> Сменить пароль при входе</label>
<label><input type="checkbox" name="hideMacTel" value="true"> Скрывать MAC и телефоны</label></p>
<p><button onclick="wnam.submit(this.form, '/wnam/users/create')">Создать</button> <button onclick="wnam.submit(this.form, '/wnam/users/update')">Сохранить</button>
<button onclick="email('false')">Тестовое письмо</button> <button onclick="email('true')">Письмо со ссылкой для входа</button></p>
</form>
<h2>Логотип и стиль</h2>
<p><img id="logo" alt="" style="max-height: 60px"></p>
<form id="files" onsubmit="return false">
<label>Логотип <input type="file" name="logo"></label> <button onclick="upload('logo')">Загрузить</button> <button onclick="remove('logo')">Удалить</button>
<label>CSS <input type="file" name="css"></label> <button onclick="upload('css')">Загрузить</button> <button onclick="remove('css')">Удалить</button>
</form>
<script>
var users = {};
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function login() { return document.getElementById('user').login.value; }
function fail(e) { alert(e.message); }
function edit(id) {
    var u = users[id];
    Array.prototype.forEach.call(document.getElementById('user').elements, function (el) {
        if (!el.name || el.type === 'password') { return; }
        if (el.type === 'checkbox') { el.checked = !!u[el.name]; } else if (el.name in u) { el.value = u[el.name] == null ? '' : u[el.name]; }
    });
    document.getElementById('logo').src = '/wnam/users/logo?login=' + encodeURIComponent(id);
}
function del(id) { if (confirm('Удалить?')) { wnam.post('/wnam/users/delete', {login: id}).then(function () { location.reload(); }, fail); } }
function email(ref) { wnam.post('/wnam/users/email', {login: login(), isLoginRef: ref}).then(function () { alert('Письмо отправлено'); }, fail); }
function upload(kind) {
    var data = new FormData(); data.append('login', login()); data.append('file', document.getElementById('files')[kind].files[0]);
    fetch('/wnam/users/' + kind, {method: 'POST', body: data, credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { edit(login()); } }); });
}
function remove(kind) { fetch('/wnam/users/' + kind + '?login=' + encodeURIComponent(login()), {method: 'DELETE', credentials: 'same-origin'}).then(function () { edit(login()); }); }
wnam.post('/wnam/users/page').then(function (t) {
    var body = document.querySelector('#users tbody');
    JSON.parse(t).data.forEach(function (u) {
        users[u.login] = u;
        var tr = document.createElement('tr');
        [u.login, u.role, u.enabled, u.email, u.companyName, u.lastIp, u.createDate, u.lastLoginDate].forEach(function (v) { var td = document.createElement('td'); td.textContent = v == null ? '' : v; tr.appendChild(td); });
        var td = document.createElement('td'); td.innerHTML = act('edit', u.login, 'изменить') + act('del', u.login, 'удалить'); tr.appendChild(td);
        body.appendChild(tr);
    });
});
</script>
<%@ include file="footer.jsp" %>
