<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Платный доступ</h1>
<c:if test="${not pay}"><p class="error">Платный доступ не лицензирован</p></c:if>
<table><tr><th>Название</th><th>Элементов</th><th>Шлюз</th><th>Отключён</th><th></th></tr>
<c:forEach var="t" items="${tariffList}"><tr><td>${fn:escapeXml(t.name)}</td><td>${t.elements}</td><td>${t.paymentGatewayVendor}</td><td>${t.disabled ? 'да' : ''}</td>
<td><a href="tariff?tariffId=${t.id}">изменить</a> <a href="#" onclick="return del('${t.id}')">удалить</a></td></tr></c:forEach></table>
<p><a href="tariff?tariffId=0">Новый тариф</a></p>
<script>
function del(id) { if (confirm('Удалить тариф?')) { wnam.post('tariff/delete', {tariffId: id}).then(function () { location.reload(); }, function (e) { alert(e.message); }); } return false; }
</script>
<%@ include file="footer.jsp" %>
