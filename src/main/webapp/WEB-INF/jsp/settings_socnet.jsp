<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Социальные сети</h1>
<c:forEach var="sn" items="VK,OK,FB,INSTAGRAM,ESIA,GOOGLE,YANDEX">
<c:set var="p" value="${requestScope[sn]}"/>
<form onsubmit="return wnam.submit(this, '/wnam/settings_socnet')">
<h2>${sn}</h2><input type="hidden" name="socnet" value="${sn}">
<label><input type="checkbox" name="enabled" value="true" ${p.enabled ? 'checked' : ''}> включена</label>
<label>ID приложения <input name="clientId" value="${fn:escapeXml(p.clientId)}"></label>
<label>Секрет <input name="clientSecret" value="${fn:escapeXml(p.clientSecret)}"></label>
<label>Открытый ключ <input name="publicKey" value="${fn:escapeXml(p.publicKey)}"></label><br>
<label>Redirect URI <input name="redirectUri" value="${fn:escapeXml(p.redirectUri)}"></label>
<label>Лайк <input name="objectLike" value="${fn:escapeXml(p.objectLike)}"></label>
<label>Репост <input name="objectRepost" value="${fn:escapeXml(p.objectRepost)}"></label>
<label>Пауза <input name="breakTime" value="${p.breakTime}" size="4"></label>
<button type="submit">Сохранить</button>
</form>
</c:forEach>
<c:if test="${esia}">
<h2>Сертификат ЕСИА (${esia_cert_path})</h2>
<p><button onclick="wnam.get('/wnam/settings_socnet/esia/certificate').then(function (r) { alert(r ? 'Сертификат есть' : 'Сертификата нет'); })">Проверить</button></p>
<form onsubmit="return wnam.submit(this, '/wnam/settings_socnet/esia/certificate')">
<input name="organizationalUnit" placeholder="Подразделение"> <input name="organization" placeholder="Организация">
<input name="city" placeholder="Город"> <input name="email" placeholder="E-mail"> <button type="submit">Создать сертификат</button>
</form>
</c:if>
<%@ include file="footer.jsp" %>
