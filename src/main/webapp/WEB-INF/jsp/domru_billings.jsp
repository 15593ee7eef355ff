<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Биллинги ДОМ.RU</h1>
<table id="bl"><thead><tr><th>Название</th><th>Код</th><th>Адрес</th><th></th></tr></thead><tbody></tbody></table>
<h2>Биллинг</h2>
<form id="bf" onsubmit="return wnam.submit(this, '/wnam/domru_billings')">
<input type="hidden" name="id">
<label>Название <input name="name"></label> <label>Код <input name="code" size="5"></label> <label>Адрес <input name="url"></label>
<label>Ключ подписи <input name="password"></label>
<button type="submit">Сохранить</button> <button type="reset" onclick="this.form.id.value=''">Новый</button>
</form>
<script>
var bf = document.getElementById('bf'), rows = {};
wnam.table('bl', '/wnam/domru_billings/page', ['name', 'code', 'url', function (r) {
    rows[r.id] = r;
    return '<a href="#" onclick="bf.reset();return crud.fill(bf, rows[\'' + r.id + '\'])">изменить</a> <a href="#" onclick="return crud.del(\'/wnam/domru_billings?id=' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
