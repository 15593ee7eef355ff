<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>WNAM: вход</title>
<link rel="stylesheet" href="/css/wnam.css">
<c:if test="${not empty styles}"><style>${styles}</style></c:if>
</head>
<body>
<main>
<h1>WNAM</h1>
<c:if test="${not empty errorLogin}"><p class="error">${errorLogin}</p></c:if>
<form method="post" action="/login">
<p><label>Пользователь <input name="username" autofocus></label></p>
<p><label>Пароль <input name="password" type="password"></label></p>
<p><button type="submit">Войти</button></p>
</form>
</main>
</body>
</html>
