<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_menu.jsp" %>
<h1>Использование страниц портала</h1>
<p>??? — опрос, $$$ — тариф, ### — реклама, *** — страница по умолчанию.
<a href="rep_pages?type=1" onclick="return confirm('Перенести неиспользуемые страницы в архив?')">Архивировать неиспользуемые</a></p>
<table><tr><th>Тип</th><th>Название</th><th>Площадок</th><th>Где используется</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.type}</td><td>${d.name}</td><td>${d.siteCount}</td><td>${d.sites}</td></tr></c:forEach>
</table>
<%@ include file="footer.jsp" %>
