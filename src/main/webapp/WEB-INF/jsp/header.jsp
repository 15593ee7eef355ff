<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>WNAM</title>
<link rel="stylesheet" href="/css/wnam.css">
<script src="/js/wnam.js"></script>
</head>
<body>
<nav class="menu">
<a href="/wnam/main">Главная</a>
<a href="/wnam/sites">Площадки</a>
<a href="/wnam/access_servers">Серверы доступа</a>
<a href="/wnam/waps">Точки доступа</a>
<a href="/wnam/customers">Клиенты</a>
<a href="/wnam/vouchers">Ваучеры</a>
<a href="/wnam/sessions">Сессии</a>
<a href="/wnam/incomplete">Незавершённые</a>
<a href="/wnam/flows">Потоки</a>
<a href="/wnam/pageconstructor">Страницы</a>
<a href="/wnam/quiz">Опросы</a>
<a href="/wnam/profiles">Профили</a>
<a href="/wnam/authmethods">Методы авторизации</a>
<a href="/wnam/paidaccess">Платный доступ</a>
<a href="/wnam/advhome">Реклама</a>
<a href="/wnam/rep_time">Отчёты</a>
<a href="/wnam/users">Пользователи</a>
<a href="/wnam/settings">Настройки</a>
<a href="/wnam/add_settings">Параметры</a>
<a href="/wnam/notifications">Уведомления</a>
<a href="/wnam/schedulertasks">Задания</a>
<a href="/wnam/logs">Журнал</a>
<a href="/wnam/audit">Аудит</a>
<a href="/wnam/licenses">Лицензии</a>
<a href="/wnam/database">База данных</a>
<a href="/logout">Выход</a>
</nav>
<main>
