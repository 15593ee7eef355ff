<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Рекламные блоки</h1>
<p><a href="advhome">Сводка</a> | <a href="adv_company">Кампании</a> | <a href="advertisers">Рекламодатели</a></p>
<table id="blocks"><thead><tr><th>Id</th><th>Название</th><th>Рекламодатель</th><th>Ссылка</th><th>Файлы</th><th>Кампаний</th><th></th></tr></thead><tbody></tbody></table>
<h2>Блок</h2>
<form id="bf" onsubmit="return wnam.submit(this, this.elements.id.value ? 'advblock/update' : 'advblock/create')">
<input type="hidden" name="id">
<label>Название <input name="name"></label> <label>Ссылка <input name="url"></label>
<button type="submit">Сохранить</button> <button type="reset" onclick="this.form.elements.id.value = ''">Новый</button>
</form>
<script>
var rows = {};
function edit(id) {
    var f = document.getElementById('bf');
    ['id', 'name', 'url'].forEach(function (k) { f.elements[k].value = rows[id][k] == null ? '' : rows[id][k]; });
    return false;
}
function del(id) {
    if (confirm('Удалить блок?')) {
        fetch('advblock/' + encodeURIComponent(id), {method: 'DELETE', credentials: 'same-origin'})
            .then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
    }
    return false;
}
wnam.table('blocks', 'advblock/page', ['id', function (r) { rows[r.id] = r; return '<a href="advblockpages?block=' + r.id + '">' + r.name + '</a>'; }, 'user', 'url', 'pages', 'companies',
    function (r) { return '<a href="#" onclick="return edit(\'' + r.id + '\')">изменить</a> <a href="#" onclick="return del(\'' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
