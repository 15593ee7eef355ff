<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Мои площадки</h1>
<table>
<tr><th>Площадки (активные)</th><td>${sostat.sites} (${sostat.active_sites})</td></tr>
<tr><th>SMS отправлено</th><td>${sostat.sms_send}</td></tr>
<tr><th>SMS подтверждено</th><td>${sostat.sms_verified}</td></tr>
<tr><th>Шаблон авторизации</th><td>${fn:escapeXml(sostat.sms_form)}<c:if test="${editSms}"> <a href="/wnam/pageconstructor">изменить</a></c:if></td></tr>
<tr><th>Шаблон перенаправления</th><td>${fn:escapeXml(sostat.redirect_form)}<c:if test="${editRedirect}"> <a href="/wnam/pageconstructor">изменить</a></c:if></td></tr>
</table>
<p><a href="/wnam/customers_bwl">Списки клиентов</a> <a href="/wnam/vouchers">Ваучеры</a> <a href="/wnam/sessions">Сессии</a></p>
<%@ include file="footer.jsp" %>
