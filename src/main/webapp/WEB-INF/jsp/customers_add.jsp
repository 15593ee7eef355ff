<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Новый клиент</h1>
<form method="post" action="/wnam/customers_add">
<p><label>MAC <input name="mac"></label> <label>Телефон <input name="phone"></label> <label>Имя <input name="login"></label></p>
<p><label>Логин <input name="adLogin"></label> <label>Пароль <input name="password"></label> <label>E-mail <input name="email"></label></p>
<p><label>Блокировать через, ч <input name="block_when"></label> <label><input type="checkbox" name="noad" value="true"> Без рекламы</label></p>
<p><label>Заметка <textarea name="note"></textarea></label></p>
<p><button type="submit">Добавить</button> <a href="/wnam/customers">К списку</a></p>
</form>
<%@ include file="footer.jsp" %>
