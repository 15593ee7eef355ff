<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>SMPP-провайдеры</h1>
<table id="sp"><thead><tr><th>Название</th><th>Шлюз</th><th>Логин</th><th>Номера</th><th>Приоритет</th><th>Включён</th><th></th></tr></thead><tbody></tbody></table>
<h2>Провайдер</h2>
<form id="pf" onsubmit="return wnam.submit(this, '/wnam/smppproviders/update')">
<input type="hidden" name="id" value="">
<p><label>Название <input name="name"></label> <label>Шлюз Kannel <input name="url"></label></p>
<p><label>Логин <input name="username"></label> <label>Пароль <input name="password"></label>
<label>Номера (рег. выражение) <input name="route" value=".*"></label> <label>Приоритет <input name="priority" value="0" size="3"></label></p>
<p><label><input type="checkbox" name="enabled" value="true"> включён</label> <label><input type="checkbox" name="use_resend" value="true"> для повторной отправки</label></p>
<p><button type="submit">Сохранить</button> <button type="reset" onclick="this.form.id.value=''">Новый</button></p>
</form>
<script>
var pf = document.getElementById('pf'), rows = {};
crud.ptable('sp', '/wnam/smppproviders/page', ['name', 'url', 'username', 'route', 'priority', 'enabled', function (r) {
    rows[r.id] = r;
    return '<a href="#" onclick="pf.reset();return crud.fill(pf, rows[\'' + r.id + '\'])">изменить</a> <a href="#" onclick="return del(\'' + r.id + '\')">удалить</a>'; }]);
function del(id) { if (confirm('Удалить?')) { wnam.post('/wnam/smppproviders/delete', {id: id}).then(function () { location.reload(); }, function (e) { alert(e.message); }); } return false; }
</script>
<%@ include file="footer.jsp" %>
