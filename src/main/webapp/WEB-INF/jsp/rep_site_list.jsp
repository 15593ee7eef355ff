<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_menu.jsp" %>
<h1>Список площадок</h1>
<form method="post" action="rep_site_list"><button type="submit">Выгрузить CSV</button></form>
<%@ include file="footer.jsp" %>
