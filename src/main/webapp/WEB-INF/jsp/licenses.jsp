<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Лицензии</h1>
<p>Ключ: ${empty masterkey ? 'не задан' : fn:escapeXml(masterkey)}</p>
<p>Последняя проверка: <c:choose><c:when test="${last_check > 0}"><span class="time" data-t="${last_check}"></span></c:when><c:otherwise>не выполнялась</c:otherwise></c:choose>
<c:if test="${not empty last_check_status}">, ${last_check_status}</c:if></p>
<c:choose>
<c:when test="${empty licenses}"><p class="error">Лицензия не найдена</p></c:when>
<c:otherwise><table><tr><th>Название</th><th>Значение</th><th>Партномер</th><th>Действует до</th><th>Комментарий</th></tr>
<c:forEach var="l" items="${licenses}"><tr><td>${l.name}</td><td>${l.value}</td><td>${l.partnumber}</td><td>${l.expires}</td><td>${l.comment}</td></tr></c:forEach></table></c:otherwise>
</c:choose>
<form onsubmit="return wnam.submit(this, '/wnam/licenses')">
<label>Ключ лицензии <input name="masterkey" size="19" placeholder="XXXX-XXXX-XXXX-XXXX"></label> <button type="submit">Проверить</button>
</form>
<script>document.querySelectorAll('.time').forEach(function (e) { e.textContent = new Date(+e.dataset.t).toLocaleString(); });</script>
<%@ include file="footer.jsp" %>
