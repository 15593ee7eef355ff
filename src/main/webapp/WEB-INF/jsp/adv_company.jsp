<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Рекламные кампании</h1>
<p><a href="advhome">Сводка</a> | <a href="advertisers">Рекламодатели</a> | <a href="advblock">Рекламные блоки</a></p>
<p>Рекламодатель: <select id="advsel" onchange="load()"><option value="">Все</option>
<c:forEach var="a" items="${advertisers}"><option ${a == advertiser ? 'selected' : ''}>${a}</option></c:forEach></select>
Показать: <select id="type" onchange="load()"><option value="0">Активные</option><option value="1">Неактивные</option><option value="2">Завершённые</option></select></p>
<table id="companies"><thead><tr><th>Название</th><th>Рекламодатель</th><th>Блок</th><th>Статус</th><th>Показы</th><th>Клики</th><th>Пропуски</th><th></th></tr></thead><tbody></tbody></table>
<h2>Кампания</h2>
<form id="cf" onsubmit="return save(this)">
<input type="hidden" name="id">
<p><label>Название <input name="name"></label>
<label>Рекламодатель <select name="advertiser"><option value=""></option><c:forEach var="a" items="${advertisers}"><option>${a}</option></c:forEach></select></label>
<label>Блок (id) <input name="blockId"></label> <span id="blockname"></span>
<label>Статус <select name="status"><option>INACTIVE</option><option>RUNNING</option><option>STOPPED</option><option>COMPLETED</option></select></label></p>
<p><label>Приоритет <input name="priority" value="100" size="4"></label>
<label>Макс. показов <input name="maxRunCount" value="0" size="6"></label>
<label>Начало <input name="startDate" placeholder="дд.мм.гггг чч:мм:сс"></label>
<label>Окончание <input name="finishDate" placeholder="дд.мм.гггг чч:мм:сс"></label></p>
<p><label><input type="checkbox" name="allDay" value="true" checked> весь день</label>
<label>с <input name="startHour" value="0" size="2"></label> <label>до <input name="endHour" value="24" size="2"> ч.</label>
Дни недели: <c:forEach var="d" items="2:Пн,3:Вт,4:Ср,5:Чт,6:Пт,7:Сб,1:Вс"><label><input type="checkbox" name="daysOfWeek" value="${fn:substringBefore(d, ':')}" checked>${fn:substringAfter(d, ':')}</label></c:forEach></p>
<p>Площадки: <select name="allowedAreas" id="areas" multiple size="4"><option value="0" selected>Все</option></select>
Категории: <select name="categories" id="categories" multiple size="4"></select>
<label>Место в цепочке <input name="chainPlace" value="1" size="2"></label>
<label><input type="checkbox" name="onRedirect" value="true" checked> при переадресации</label>
<label><input type="checkbox" name="countAsPresented" value="true"> считать показ при выдаче</label></p>
<p>Пол: <label><input type="checkbox" name="maleTarget" value="true">муж.</label> <label><input type="checkbox" name="femaleTarget" value="true">жен.</label>
Возраст: <c:forEach var="a" items="${ages}"><label><input type="checkbox" name="ages" value="${a}">${a}</label> </c:forEach></p>
<p>Устройства: <c:forEach var="a" items="${deviceTypes}"><label><input type="checkbox" name="deviceTypes" value="${a}">${a}</label> </c:forEach>
Системы: <c:forEach var="a" items="${deviceSystems}"><label><input type="checkbox" name="deviceSystems" value="${a}">${a}</label> </c:forEach></p>
<p>Операторы: <c:forEach var="a" items="${providers}"><label><input type="checkbox" name="providers" value="${a}">${a}</label> </c:forEach></p>
<p><label>Ссылка «интересно» <input name="urlInterested"></label> <label>Ссылка «не интересно» <input name="urlNotInterested"></label></p>
<p><label><input type="checkbox" name="cardsPro" value="true"> CardsPro</label> <label>GUID CardsPro <input name="cardsProGuid"></label></p>
<p><button type="submit">Сохранить</button> <button type="button" onclick="document.getElementById('cf').reset()">Новая</button></p>
</form>
<script>
var rows = {};
function load() {
    wnam.table('companies', 'adv_company/page', ['name', 'advertiser', 'blockId', 'status', 'runCount', 'clickCount', 'skipCount',
        function (r) { rows[r.id] = r; return '<a href="#" onclick="return edit(\'' + r.id + '\')">изменить</a> <a href="#" onclick="return del(\'' + r.id + '\')">удалить</a>'; }],
        {type: document.getElementById('type').value, advertiser: document.getElementById('advsel').value});
}
function edit(id) {
    var r = rows[id], f = document.getElementById('cf');
    ['id', 'name', 'advertiser', 'blockId', 'status', 'priority', 'maxRunCount', 'startHour', 'endHour', 'urlInterested', 'urlNotInterested', 'cardsProGuid'].forEach(function (k) { f.elements[k].value = r[k] == null ? '' : r[k]; });
    f.elements['chainPlace'].value = (r.chainPlace || []).join(',');
    ['allDay', 'onRedirect', 'countAsPresented', 'maleTarget', 'femaleTarget', 'cardsPro'].forEach(function (k) { f.elements[k].checked = r[k]; });
    f.querySelectorAll('input[name=daysOfWeek]').forEach(function (c) { c.checked = r.daysOfWeek.indexOf(+c.value) >= 0; });
    ['ages', 'deviceTypes', 'deviceSystems', 'providers'].forEach(function (k) { f.querySelectorAll('input[name=' + k + ']').forEach(function (c) { c.checked = r[k].indexOf(c.value) >= 0; }); });
    Array.prototype.forEach.call(document.getElementById('areas').options, function (o) { o.selected = r.allowedAreas.indexOf(o.value) >= 0; });
    Array.prototype.forEach.call(document.getElementById('categories').options, function (o) { o.selected = (r.categories || []).indexOf(o.value) >= 0; });
    fetch('adv_company/block/' + encodeURIComponent(r.blockId), {credentials: 'same-origin'}).then(function (x) { return x.text(); }).then(function (t) { document.getElementById('blockname').textContent = t; });
    return false;
}
function save(f) {
    var body = new URLSearchParams(new FormData(f));
    fetch(f.elements['id'].value ? 'adv_company/update' : 'adv_company/create', {method: 'POST', body: body, credentials: 'same-origin'})
        .then(function (r) { if (r.ok) { location.reload(); } else { r.text().then(alert); } });
    return false;
}
function del(id) {
    if (confirm('Удалить кампанию?')) { fetch('adv_company/' + id, {method: 'DELETE', credentials: 'same-origin'}).then(load); }
    return false;
}
wnam.get('adv_company/sites').then(function (res) { res.data.forEach(function (s) { document.getElementById('areas').add(new Option(s.id + ' ' + (s.address || ''), s.id)); }); });
wnam.get('adv_company/categories/page').then(function (res) { res.data.forEach(function (c) { document.getElementById('categories').add(new Option(c.category, c.id)); }); });
load();
</script>
<%@ include file="footer.jsp" %>
