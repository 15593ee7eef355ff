<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Файлы блока «${blockname}»</h1>
<p><a href="advblock">Рекламные блоки</a> | <a href="/wnam/advblockpages/go/${blockId}/index.html" target="_blank">просмотр блока</a></p>
<table><tr><th>Файл</th><th>Тип</th><th>Размер</th><th>Основная</th><th></th></tr>
<c:forEach var="p" items="${blockpages}"><tr><td>${p.name}</td><td>${p.contentType}</td><td>${p.size}</td><td>${p.main ? 'да' : ''}</td>
<td><a href="/wnam/advblockpages/view/${p.name}?id=${p.id}" target="_blank">открыть</a>
<a href="/wnam/advblockpages/page/${p.name}?id=${p.id}">скачать</a>
<c:if test="${p.contentType == 'text/html'}"><a href="#" onclick="return edit('${p.id}', '${p.name}', ${p.main})">изменить</a></c:if>
<a href="/wnam/advblockpages/delete?blockId=${blockId}&id=${p.id}" onclick="return confirm('Удалить файл?')">удалить</a></td></tr></c:forEach>
</table>
<h2>Загрузить файл</h2>
<form method="post" action="/wnam/advblockpages/new" enctype="multipart/form-data">
<input type="hidden" name="blockId" value="${blockId}"><input type="file" name="file"> <button type="submit">Загрузить</button>
</form>
<form id="tf" method="post" action="/wnam/advblockpages" style="display:none">
<h2>Шаблон <span id="tname"></span></h2>
<input type="hidden" name="id"><input type="hidden" name="blockId" value="${blockId}">
<p><textarea name="data" rows="15" cols="100"></textarea></p>
<p><label><input type="checkbox" name="main" value="true"> основная страница</label> <button type="submit">Сохранить</button>
<label>Копия как <input id="clonename"></label> <button type="button" onclick="cloneTo()">Копировать</button></p>
</form>
<script>
function edit(id, name, main) {
    var f = document.getElementById('tf');
    f.style.display = '';
    f.elements['id'].value = id;
    f.elements['main'].checked = main;
    document.getElementById('tname').textContent = name;
    fetch('/wnam/advblockpages/view/' + name + '?id=' + id, {credentials: 'same-origin'}).then(function (r) { return r.text(); }).then(function (t) { f.elements['data'].value = t; });
    return false;
}
function cloneTo() {
    var f = document.getElementById('tf');
    f.action = '/wnam/advblockpages/clone/' + encodeURIComponent(document.getElementById('clonename').value);
    f.submit();
}
</script>
<%@ include file="footer.jsp" %>
