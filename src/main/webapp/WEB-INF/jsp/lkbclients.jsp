<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%-- Business clients: the tree of clients (/lk/bclients/root), its edit form, and the sites of the chosen
     client in the frame below. wnambclients.jsp includes this page with base=/wnam. --%>
<c:if test="${empty base}"><c:set var="base" value="/lk"/></c:if>
<h1>Бизнес-клиенты <span id="active"></span></h1>
<form method="get" action="${base}/bclients">
<input type="hidden" name="bclient" value="${fn:escapeXml(bclient)}">
<c:if test="${not empty forSelect}"><input type="hidden" name="forSelect" value="${fn:escapeXml(forSelect)}"></c:if>
<label>Категория <select name="category"><option value="">все</option>
<c:forEach var="c" items="${categories}"><option value="${fn:toLowerCase(c)}" ${category == fn:toLowerCase(c) ? 'selected' : ''}>${c}</option></c:forEach></select></label>
<label>Владелец <select name="owner"><option value="">все</option>
<c:forEach var="o" items="${owners}"><option ${owner == o.login ? 'selected' : ''}>${fn:escapeXml(o.login)}</option></c:forEach></select></label>
<label><input type="checkbox" name="forModeration" value="true" ${forModeration ? 'checked' : ''}> на модерации</label>
<button type="submit">Показать</button>
<a href="#" onclick="return bcAction('/bclients/clear')">Сбросить выбранного клиента</a>
</form>
<ul id="tree"></ul>
<form id="bcform" method="post" action="/lk/bclients" onsubmit="return wnam.submit(this)">
<input type="hidden" name="id">
<label>Название <input name="name" required></label>
<label>Входит в <select name="parent" id="parents"><option value="">—</option></select></label>
<button type="submit">Сохранить</button> <button type="reset">Новый</button>
</form>
<iframe id="inner" style="width:100%;height:420px;border:0"></iframe>
<script>
var base = '${base}', forSelect = '${fn:escapeXml(forSelect)}';
var filter = 'category=${fn:escapeXml(category)}&owner=${fn:escapeXml(owner)}&forModeration=${forModeration}';
function bcAction(path) {
    fetch(base + path, {credentials: 'same-origin'}).then(function (r) { if (!r.ok) { alert('Клиент не найден'); } else { location.reload(); } });
    return false;
}
function bcSelect(id) {
    if (forSelect) { location = forSelect + (forSelect.indexOf('?') < 0 ? '?' : '&') + 'bclient=' + id; return false; }
    return bcAction('/bclients/select/' + id);
}
function bcShow(id) {
    document.getElementById('inner').src = base + '/bclients_inner/sites?bclient=' + id + '&' + filter;
    return false;
}
function bcEdit(n) {
    var f = document.getElementById('bcform');
    f.id.value = n.id; f.name.value = n.text; f.parent.value = n.bclient.parent || '';
    return false;
}
function bcDelete(id) {
    fetch('/lk/bclients/' + id, {method: 'DELETE', credentials: 'same-origin'})
        .then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
    return false;
}
var nodes = {};
function bcTree(list, ul, depth) {
    list.forEach(function (n) {
        nodes[n.id] = n;
        var li = document.createElement('li');
        li.innerHTML = '<a href="#" onclick="return bcShow(\'' + n.id + '\')"></a> '
            + '<a href="#" onclick="return bcSelect(\'' + n.id + '\')">выбрать</a> '
            + '<a href="#" onclick="return bcEdit(nodes[\'' + n.id + '\'])">изменить</a> '
            + '<a href="#" onclick="return bcDelete(\'' + n.id + '\')">удалить</a>';
        li.firstChild.textContent = n.text;
        ul.appendChild(li);
        var opt = document.createElement('option');
        opt.value = n.id; opt.textContent = new Array(depth + 1).join('— ') + n.text;
        document.getElementById('parents').appendChild(opt);
        if (n.nodes) { var sub = document.createElement('ul'); li.appendChild(sub); bcTree(n.nodes, sub, depth + 1); }
    });
}
wnam.get('/lk/bclients/root').then(function (list) { bcTree(list, document.getElementById('tree'), 0); });
if ('${fn:escapeXml(bclient)}') {
    fetch(base + '/bclients/name/${fn:escapeXml(bclient)}', {credentials: 'same-origin'})
        .then(function (r) { return r.ok ? r.text() : ''; }).then(function (t) { document.getElementById('active').textContent = t ? '— ' + t : ''; });
    bcShow('${fn:escapeXml(bclient)}');
}
</script>
<%@ include file="footer.jsp" %>
