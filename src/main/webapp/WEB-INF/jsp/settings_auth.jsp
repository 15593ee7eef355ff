<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Авторизация (устаревшая форма)</h1>
<form onsubmit="return wnam.submit(this, '/wnam/settings_auth')">
<p><label>Метод <select name="method"><c:forEach var="m" items="${methods}"><option value="${m}" ${m == auth.method ? 'selected' : ''}>${m.title}</option></c:forEach></select></label>
<label>Шаблон (id) <input name="formName" value="${auth.formName}"></label></p>
<p><label>SMS-провайдер <select name="smsProvider"><c:forEach var="p" items="${smsproviders}"><option value="${p}" ${p == auth.smsProvider ? 'selected' : ''}>${p}</option></c:forEach></select></label>
<label>Баланс: ${fn:escapeXml(auth.smsBalance)}</label></p>
<p><label>Провайдер звонков <select name="callProvider"><c:forEach var="p" items="${callproviders}"><option value="${p}" ${p == auth.callProvider ? 'selected' : ''}>${p}</option></c:forEach></select></label></p>
<p><label>Логин шлюза <input name="smsGatewayLogin" value="${fn:escapeXml(auth.smsGatewayLogin)}"></label>
<label>Пароль шлюза <input name="smsGatewayPassword" type="password" value="${fn:escapeXml(auth.smsGatewayPassword)}"></label>
<label>Отправитель <input name="smsHeader" value="${fn:escapeXml(auth.smsHeader)}"></label></p>
<p><label>Текст SMS <input name="smsText" value="${fn:escapeXml(auth.smsText)}" size="40"></label>
<label>Длина кода <input name="smsLength" value="${auth.smsLength}" size="3"></label>
<label>Срок действия <input name="smsValidity" value="${auth.smsValidity}" size="5"></label></p>
<p><label>Профиль <select name="profile"><option value=""></option><c:forEach var="p" items="${profiles}"><option value="${p.id}" ${p.id == auth.profile ? 'selected' : ''}>${fn:escapeXml(p.name)}</option></c:forEach></select></label>
<c:if test="${feat_adv}"><label><input type="checkbox" name="advEnabled" value="true" ${auth.advEnabled ? 'checked' : ''}> Реклама</label></c:if></p>
<p><label>Комплексный метод из <select name="complexMethodNames" multiple><c:forEach var="a" items="${authMethods}"><option value="${a.id}">${fn:escapeXml(a.name)}</option></c:forEach></select></label></p>
<p><button type="submit">Сохранить</button></p>
</form>
<%@ include file="footer.jsp" %>
