<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Белый и чёрный списки</h1>
<p><a href="/wnam/customers_list?color=white">Загрузить белый список</a> <a href="/wnam/customers_list?color=black">Загрузить чёрный список</a> <a href="/wnam/customers_add">Добавить клиента</a></p>
<form onsubmit="load(); return false">
<c:choose>
<c:when test="${not empty webui_owner}"><input type="hidden" id="owner" value="${fn:escapeXml(webui_owner)}"></c:when>
<c:otherwise><label>Владелец <select id="owner"><option value="">все</option><c:forEach items="${owners}" var="o"><option>${fn:escapeXml(o)}</option></c:forEach></select></label> <button>Показать</button></c:otherwise>
</c:choose>
</form>
<h2>Белый список</h2>
<table id="white"><thead><tr><th>MAC</th><th>Телефон</th><th>Имя</th><th>Владелец</th><th>Заметка</th></tr></thead><tbody></tbody></table>
<h2>Чёрный список</h2>
<table id="black"><thead><tr><th>MAC</th><th>Телефон</th><th>Имя</th><th>Владелец</th><th>Заметка</th></tr></thead><tbody></tbody></table>
<script>
function load() {
    var owner = document.getElementById('owner').value, cols = ['mac', 'phone', 'login', 'owner', 'note'];
    wnam.table('white', '/wnam/customers/page', cols, {state: 'WL', owner: owner}).then(function () {
        wnam.table('black', '/wnam/customers/page', cols, {state: 'BL', owner: owner});
    });
}
load();
</script>
<%@ include file="footer.jsp" %>
