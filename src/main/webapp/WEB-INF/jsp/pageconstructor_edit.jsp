<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Шаблон: ${container.name}</h1>
<p>Тип ${container.type}, страница ${container.pageName}.
<c:forEach var="l" items="${languages}"><a href="?containerId=${container.id}&sessionId=${sessionId}&lang=${l}">${l}</a> </c:forEach>
<a href="#" onclick="fetch('/wnam/pageconstructor/close?containerId=${container.id}', {credentials: 'same-origin'}).then(function () { location.href = '/wnam/${empty backUrl ? 'pageconstructor' : backUrl}'; });return false;">закрыть</a></p>
<form id="pf" onsubmit="return save(this)">
<input type="hidden" name="id" value="${container.id}"><input type="hidden" name="lang" value="${lang}">
<table><c:forEach var="e" items="${parameters}">
<tr><td>${e.key}</td><td><input name="parameters[${e.key}]" value="${fn:escapeXml(e.value)}" size="50"></td><td><input type="file" name="file_${e.key}"></td></tr>
</c:forEach></table>
<p><label><input type="checkbox" name="archieved" value="true" ${container.archieved ? 'checked' : ''}> в архиве</label>
<label><input type="checkbox" name="needModeration" value="true" ${container.needModeration ? 'checked' : ''}> на модерации</label></p>
<p><button type="button" onclick="preview()">Просмотр</button> <button type="submit">Сохранить</button>
<a href="#" onclick="return get('/wnam/pageconstructor/${container.id}/clear/1')">параметры по умолчанию</a>
<a href="#" onclick="return get('/wnam/pageconstructor/${container.id}/clear/2')">страница по умолчанию</a></p>
</form>
<p>Устройство: <select onchange="wnam.post('/wnam/pageconstructor/phone_type/' + this.value).then(frame)"><option>NONE</option>
<c:forEach var="t" items="${phoneTypes}"><option ${t == selectedPhone ? 'selected' : ''}>${t}</option></c:forEach></select>
Стиль из <select id="src"><c:forEach var="e" items="${containers}"><c:forEach var="c" items="${e.value}"><option value="${c.id}">${e.key}: ${c.name}</option></c:forEach></c:forEach></select>
<button onclick="get('/wnam/pageconstructor/copy_style?destId=${container.id}&srcId=' + document.getElementById('src').value)">Скопировать</button></p>
<iframe id="view" width="400" height="600"></iframe>
<h2>Исходный код страницы</h2>
<textarea id="source" rows="15" cols="100"></textarea>
<p><button onclick="expert()">Сохранить исходный код</button></p>
<h2>Файлы</h2>
<ul id="files"></ul>
<form onsubmit="return upload(this)"><input type="file" name="file"> <button type="submit">Загрузить файл</button></form>
<script>
var id = '${container.id}', devices = ${devices};
function frame() { document.getElementById('view').src = '/wnam/preview/' + id + '/${container.pageName}?lang=${lang}&t=' + Date.now(); }
function fail(e) { alert(e.message); }
function send(url, body) {
    return fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { throw new Error(t); } return t; }); });
}
function preview() { send('/wnam/pageconstructor/preview', new FormData(document.getElementById('pf'))).then(frame, fail); }
function save(form) { send('/wnam/pageconstructor', new FormData(form)).then(function () { location.reload(); }, fail); return false; }
function get(url) { fetch(url, {credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); }); return false; }
// the source is kept in the editing session; the parameters it declares are saved with the container's own
function expert() {
    wnam.post('/wnam/pageconstructor/pagesource/' + id, {source: document.getElementById('source').value}).then(function (t) {
        var p = JSON.parse(t), fd = new FormData(document.getElementById('pf'));
        for (var k in p) { if (!fd.has('parameters[' + k + ']')) { fd.append('parameters[' + k + ']', p[k]); } }
        return send('/wnam/pageconstructor', fd);
    }).then(function () { location.reload(); }, fail);
}
function upload(form) { send('/wnam/pageconstructor/' + id + '/file/new', new FormData(form)).then(files, fail); return false; }
function files() {
    wnam.get('/wnam/pageconstructor/' + id + '/files').then(function (list) {
        document.getElementById('files').innerHTML = list.map(function (f) {
            return '<li><a href="/wnam/pageconstructor/' + id + '/file/' + f.name + '">' + f.name + '</a> <a href="#" onclick="return crud.del(\'/wnam/pageconstructor/' + id + '/file/' + f.name + '\')">удалить</a></li>';
        }).join('');
    });
}
fetch('/wnam/pageconstructor/' + id + '/page', {credentials: 'same-origin'}).then(function (r) { return r.text(); }).then(function (t) { document.getElementById('source').value = t; });
files();
frame();
</script>
<%@ include file="footer.jsp" %>
