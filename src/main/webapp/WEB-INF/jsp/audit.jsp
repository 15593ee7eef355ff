<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Аудит</h1>
<form id="af" onsubmit="load();return false;">
<label>Период <select name="period"><option value="">всё время</option><option value="1">час</option><option value="24">сутки</option><option value="168">неделя</option><option value="0">с ... по</option></select></label>
<input name="startTime" placeholder="дд.мм.гггг" size="10"> <input name="endTime" placeholder="дд.мм.гггг" size="10">
<label>Пользователь <input name="searchUser" size="10"></label> <label>IP <input name="searchIp" size="12"></label>
<label>Объект <select name="searchType"><option value=""></option><c:forEach var="t" items="${objTypes}"><option>${t}</option></c:forEach></select></label>
<label>Операция <select name="searchOperation"><option value=""></option><c:forEach var="e" items="${eventTypes}"><option>${e}</option></c:forEach></select></label>
<label>Название <input name="searchName" size="10"></label> <button type="submit">Найти</button>
</form>
<table id="au"><thead><tr><th>Время</th><th>Пользователь</th><th>IP</th><th>Операция</th><th>Объект</th><th>Название</th></tr></thead><tbody></tbody></table>
<div id="rec"></div>
<script>
function load() {
    var p = {'order[0][column]': 0, 'order[0][dir]': 'desc'};
    new FormData(document.getElementById('af')).forEach(function (v, k) { p[k] = v; });
    wnam.table('au', '/wnam/audit/page', [function (r) { return '<a href="#" onclick="return show(\'' + r.id + '\')">' + r.time + '</a>'; }, 'user', 'ip', 'operation', 'type', 'name'], p);
}
function show(id) {
    wnam.get('/wnam/audit/get', {id: id}).then(function (r) {
        var d = document.getElementById('rec');
        d.innerHTML = '<h2></h2><table><tr><th>Было</th><th>Стало</th></tr><tr><td><pre></pre></td><td><pre></pre></td></tr></table>';
        d.querySelector('h2').textContent = r.operation + ' ' + r.type + ' ' + (r.name || '');
        d.querySelectorAll('pre')[0].textContent = r.oldObject;
        d.querySelectorAll('pre')[1].textContent = r.newObject;
    });
    return false;
}
load();
</script>
<%@ include file="footer.jsp" %>
