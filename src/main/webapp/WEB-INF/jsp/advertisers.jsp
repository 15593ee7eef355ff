<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Рекламодатели</h1>
<p><a href="advhome">Сводка</a> | <a href="adv_company">Кампании</a> | <a href="advblock">Рекламные блоки</a></p>
<table id="advs"><thead><tr><th>Логин</th><th>E-mail</th><th>Компания</th><th>ИНН</th><th>Договор</th><th>Кампаний</th><th>Вход</th><th></th></tr></thead><tbody></tbody></table>
<h2>Рекламодатель</h2>
<form id="af" onsubmit="return save(this)">
<input type="hidden" name="id"><input type="hidden" name="enabled" value="true">
<p><label>Логин <input name="login"></label> <label>Пароль <input name="password" type="password"></label> <label>Ещё раз <input name="password2" type="password"></label></p>
<p><label>E-mail <input name="email"></label> <label>Компания <input name="companyName"></label> <label>ИНН <input name="advINN"></label> <label>Договор <input name="advContractId"></label></p>
<p>Площадки: <select name="allowedAreas" id="areas" multiple size="4"></select>
<label><input type="checkbox" name="editAdvCompany" value="true" checked> создаёт кампании</label>
<label><input type="checkbox" name="manageAdvCompany" value="true"> управляет кампаниями</label></p>
<p><button type="submit">Сохранить</button> <button type="button" onclick="document.getElementById('af').reset()">Новый</button></p>
</form>
<script>
var rows = {};
function load() {
    wnam.post('advertisers/page').then(function (t) {
        var body = document.querySelector('#advs tbody');
        body.innerHTML = '';
        JSON.parse(t).data.forEach(function (r) {
            rows[r.id] = r;
            var tr = body.insertRow();
            [r.login, r.email, r.companyName, r.advINN, r.advContractId, r.countAdvCompany, r.lastLoginDate].forEach(function (v) { tr.insertCell().textContent = v == null ? '' : v; });
            tr.insertCell().innerHTML = '<a href="adv_company?advertiser=' + r.id + '">кампании</a> <a href="#" onclick="return edit(\'' + r.id + '\')">изменить</a> <a href="#" onclick="return del(\'' + r.id + '\')">удалить</a>';
        });
    });
}
function edit(id) {
    var r = rows[id], f = document.getElementById('af');
    f.elements['id'].value = id;
    f.elements['login'].value = r.login;
    ['email', 'companyName', 'advINN', 'advContractId'].forEach(function (k) { f.elements[k].value = r[k] == null ? '' : r[k]; });
    return false;
}
function save(f) {
    fetch(f.elements['id'].value ? 'advertisers/update' : 'advertisers/create', {method: 'POST', body: new URLSearchParams(new FormData(f)), credentials: 'same-origin'})
        .then(function (r) { if (r.ok) { location.reload(); } else { r.text().then(alert); } });
    return false;
}
function del(login) {
    if (confirm('Удалить рекламодателя?')) { wnam.post('advertisers/delete', {login: login}).then(load, function (e) { alert(e.message); }); }
    return false;
}
wnam.get('advertisers/sites').then(function (res) { res.data.forEach(function (s) { document.getElementById('areas').add(new Option(s.id + ' ' + (s.address || ''), s.id)); }); });
load();
</script>
<%@ include file="footer.jsp" %>
