<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Шаблоны страниц</h1>
<p><c:forEach var="c" items="${categories}"><a href="?category=${c}&owner=${owner}" ${c == category ? 'class="active"' : ''}>${c}</a> </c:forEach>
| <a href="?category=${category}&archieved=true">архив</a> | <a href="?category=${category}&forModeration=true">на модерации</a></p>
<form method="get"><input type="hidden" name="category" value="${category}">
<label>Владелец <select name="owner" onchange="this.form.submit()"><option value="">все</option>
<c:forEach var="u" items="${owners}"><option value="${u.login}" ${u.login == owner ? 'selected' : ''}>${u.login}</option></c:forEach></select></label></form>
<table><tr><th></th><th>Название</th><th>Тип</th><th>Права</th><th>Владелец</th><th></th></tr>
<c:forEach var="p" items="${containers}">
<tr><td><img src="/wnam/pageconstructor/${p.id}/thumbnail" width="60" alt=""></td>
<td><input value="${p.name}" onchange="wnam.post('/wnam/pageconstructor/${p.id}/updateName', {value: this.value}).catch(function (e) { alert(e.message); })">${p.def ? ' (по умолчанию)' : ''}</td>
<td>${p.type}</td>
<td><select onchange="perm('${p.id}', this.value)"><c:forEach var="pm" items="PERMIT_ALL,PERMIT_ADMIN,PERMIT_USER"><option ${pm == p.permission ? 'selected' : ''}>${pm}</option></c:forEach></select></td>
<td>${p.owner}</td>
<td><a href="/wnam/pageconstructor_edit?containerId=${p.id}&sessionId=${p.id}-${pageContext.session.id}&backUrl=pageconstructor">изменить</a>
<a href="#" onclick="return act('/wnam/pageconstructor/${p.id}/clone')">копия</a>
<a href="/wnam/pageconstructor/export/${p.id}">экспорт</a>
<a href="#" onclick="return crud.del('/wnam/pageconstructor/${p.id}')">${p.def ? 'восстановить' : 'удалить'}</a></td></tr>
</c:forEach></table>
<h2>Импорт в шаблон</h2>
<form onsubmit="return imp(this)">
<select name="containerId"><c:forEach var="p" items="${containers}"><option value="${p.id}">${p.name}</option></c:forEach></select>
<input type="file" name="importFile" accept=".zip,.json,.html"> <button type="submit">Загрузить</button>
</form>
<script>
function act(url) { wnam.post(url).then(function () { location.reload(); }, function (e) { alert(e.message); }); return false; }
function perm(id, value) {
    var owner = value === 'PERMIT_USER' ? prompt('Владелец шаблона') : '';
    wnam.post('/wnam/pageconstructor/' + id + '/updatePermission', {value: value, owner: owner}).then(function () { location.reload(); }, function (e) { alert(e.message); });
}
function imp(form) {
    fetch('/wnam/pageconstructor/import', {method: 'POST', body: new FormData(form), credentials: 'same-origin'})
        .then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
