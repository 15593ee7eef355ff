<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Методы авторизации по умолчанию</h1>
<ol id="chosen"><c:forEach var="m" items="${authMethods}"><li data-id="${m.id}">${fn:escapeXml(m.name)} (${m.ap.method.title}) <a href="#" onclick="this.parentNode.remove();return false;">убрать</a></li></c:forEach></ol>
<p><label>Добавить <select id="avail"></select></label> <button onclick="add()">Добавить</button>
<button onclick="save()">Сохранить</button></p>
<p><a href="/wnam/authmethods">Методы авторизации</a></p>
<script>
function chosen() { return Array.from(document.querySelectorAll('#chosen li')).map(function (li) { return li.dataset.id; }); }
// offers only the methods whose type is not chosen yet
function avail() {
    wnam.post('/wnam/authmethods/select', {selectedMethods: chosen().join(',')}).then(function (t) {
        document.getElementById('avail').innerHTML = JSON.parse(t).map(function (m) {
            return '<option value="' + m.id + '">' + m.name + ' (' + m.ap.method + ')</option>'; }).join('');
    });
}
function add() {
    var s = document.getElementById('avail'), o = s.options[s.selectedIndex];
    if (!o) { return; }
    var li = document.createElement('li');
    li.dataset.id = o.value;
    li.innerHTML = o.text + ' <a href="#" onclick="this.parentNode.remove();avail();return false;">убрать</a>';
    document.getElementById('chosen').appendChild(li);
    avail();
}
function save() {
    wnam.post('/wnam/settings_auth_new', {methods: chosen().join(',')}).then(function () { location.reload(); }, function (e) { alert(e.message); });
}
avail();
</script>
<%@ include file="footer.jsp" %>
