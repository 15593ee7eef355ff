<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Уведомления</h1>
<table id="nt"><thead><tr><th>Название</th><th>События</th><th>Обработчик</th><th>Включено</th><th>Запусков</th><th></th></tr></thead><tbody></tbody></table>
<h2>Уведомление</h2>
<form id="nf">
<input type="hidden" name="id">
<p><label>Название <input name="name"></label> <label><input type="checkbox" name="enabled" value="true"> включено</label></p>
<p>События: <c:forEach var="t" items="${notificationTypes}"><label><input type="checkbox" name="types" value="${t}"> ${t.label}</label> </c:forEach></p>
<p><label><input type="checkbox" name="allSites" value="true"> все площадки</label> <label>Площадки <select name="sites" id="sites" multiple></select></label></p>
<p><label>Обработчик <select name="handlerType"><option>GET</option><option>POST</option><option>SCRIPT</option><option>MLA</option></select></label>
<label>URL <input name="requestUrl"></label> <label>Скрипт <input name="scriptPath"></label>
<label>Адрес MLA <input name="mlaAddress"></label> <label>Пароль MLA <input name="mlaPassword"></label></p>
<p><label><input type="checkbox" name="notHandleSimilar" value="true"><input type="hidden" name="_notHandleSimilar" value="on"> не повторять</label> <label>в течение, с <input name="handleTimeout" size="5"></label>
<label>по <select name="uniqueCriteria"><c:forEach var="u" items="${uniqueCriterias}"><option value="${u}">${u.label}</option></c:forEach></select></label></p>
<p>Передавать: <c:forEach var="f" items="sendMac,sendCustomer,sendSiteId,sendSite,sendSessionId,sendSession,sendIP,sendApMac"><label><input type="checkbox" name="${f}" value="true"> ${f}</label> </c:forEach></p>
<p><button type="submit">Сохранить</button> <button type="button">Проверить</button>
<button type="reset" onclick="this.form.id.value=''">Новое</button></p>
</form>
<script>
var nf = document.getElementById('nf');
wnam.get('/wnam/notifications/sites').then(function (r) { (r.data || []).forEach(function (s) { document.getElementById('sites').add(new Option(s.id + ' ' + (s.address || ''), s.id)); }); });
wnam.table('nt', '/wnam/notifications/page', ['name', 'typeLabel', 'handlerType', 'enabled', 'numberExecute', function (r) {
    return '<a href="#" onclick="return crud.edit(nf, \'/wnam/notifications/' + r.id + '\')">изменить</a> '
        + '<a href="#" onclick="return crud.del(\'/wnam/notifications/' + r.id + '\')">удалить</a>'; }]);
// a form with several values of one name (types, sites) is sent as repeated fields
nf.onsubmit = function () { send('/wnam/notifications'); return false; };
nf.querySelector('[type=button]').onclick = function () { send('/wnam/notifications/test'); };
function send(url) {
    fetch(url, {method: 'POST', body: new URLSearchParams(new FormData(nf)), credentials: 'same-origin'})
        .then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
}
</script>
<%@ include file="footer.jsp" %>
