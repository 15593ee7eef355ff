<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Установка пароля</h1>
<c:if test="${not empty errorLogin}"><p class="error">${fn:escapeXml(errorLogin)}</p></c:if>
<form method="post" action="resetpassword">
<input type="hidden" name="login" value="${fn:escapeXml(login)}">
<p>Пользователь: ${fn:escapeXml(login)}</p>
<p><label>Новый пароль <input name="password" type="password"></label></p>
<p><label>Повтор пароля <input name="password2" type="password"></label></p>
<p><button type="submit">Сохранить</button></p>
</form>
<%@ include file="footer.jsp" %>
