<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Выписать ваучер</h1>
<c:if test="${not empty generated_codes}">
<h2>Выписанные коды</h2>
<table><c:forEach items="${generated_codes}" var="g"><tr><td>${fn:escapeXml(g)}</td></tr></c:forEach></table>
</c:if>
<form method="post" action="/wnam/voucher_add">
<p><label>Код <input name="code" value="${fn:escapeXml(code)}"></label> <label>Количество <input name="amount" value="1"></label>
<label>Имя <input name="name"></label></p>
<p><label>Действует, ч <input name="block_when"></label> <label>Устройств <input name="allowed_devices" value="1"></label></p>
<p><label>Заметка <textarea name="note"></textarea></label></p>
<p><button type="submit">Выписать</button> <a href="/wnam/customers">К клиентам</a></p>
</form>
<%@ include file="footer.jsp" %>
