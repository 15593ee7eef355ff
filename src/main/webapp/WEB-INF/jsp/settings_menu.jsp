<%@ page pageEncoding="UTF-8" %>
<%-- Links between the settings pages --%>
<p>Настройки: <a href="/wnam/settings">Общие</a> | <a href="/wnam/settings_auth_new">Авторизация</a> |
<a href="/wnam/settings_auth">Авторизация (старая)</a> | <a href="/wnam/settings_redirect">Перенаправление</a> |
<a href="/wnam/settings_limit">Ограничения</a> | <a href="/wnam/settings_socnet">Соцсети</a> | <a href="/wnam/add_settings">Параметры</a></p>
