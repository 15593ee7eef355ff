<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Общие настройки</h1>
<form onsubmit="return wnam.submit(this, '/wnam/settings')">
<p><label>Переход с главной страницы <select name="redirectFromHomeMethod">
<c:forEach var="r" items="${redirs}"><option value="${r}" ${r == settings.redirectFromHomeMethod ? 'selected' : ''}>${r.title}</option></c:forEach>
</select></label> <label>Страница <input name="homeForm" value="${fn:escapeXml(settings.homeForm)}"></label></p>
<p><label>Профиль по умолчанию <input name="defaultProfileId" value="${settings.defaultProfileId}"></label>
<label>Код доступа <input name="accessCode" value="${fn:escapeXml(settings.accessCode)}"></label></p>
<p><label><input type="checkbox" name="testInterfaces" value="true" ${settings.testInterfaces ? 'checked' : ''}> Тестовые интерфейсы</label>
<label><input type="checkbox" name="siteHierarchy" value="true" ${settings.siteHierarchy ? 'checked' : ''}> Иерархия площадок</label>
<label><input type="checkbox" name="apiEnabled" value="true" ${settings.apiEnabled ? 'checked' : ''}> API</label></p>
<p><label>Интервал проверки серверов доступа <input name="asCheckInterval" value="${settings.asCheckInterval}" size="5"></label>
<label>Формат ваучера <input name="voucherFormat" value="${settings.voucherFormat}"></label>
<label>MAC на телефон <input name="maxMacPerPhone" value="${settings.maxMacPerPhone}" size="5"></label></p>
<c:if test="${feat_ha}"><p>Кластер: <input name="clusterPrimaryIp" value="${settings.clusterPrimaryIp}" placeholder="основной">
<input name="clusterBackupIp" value="${settings.clusterBackupIp}" placeholder="резервный">
<input name="clusterClusterIp" value="${settings.clusterClusterIp}" placeholder="общий"></p></c:if>
<p><label>Страница CNA <input name="cnaForm" value="${settings.cnaForm}"></label>
<label><input type="checkbox" name="checkTicket" value="true" ${settings.checkTicket ? 'checked' : ''}> Проверка билета</label></p>
<p><button type="submit">Сохранить</button></p>
</form>
<h2>Номера для звонков</h2>
<form onsubmit="return wnam.submit(this, '/wnam/settings/phones')">
<textarea name="phoneNumbers" rows="3" cols="40"><c:forEach var="n" items="${settings.callerIdNumbers}">${n}
</c:forEach></textarea>
<button type="submit">Сохранить номера</button>
</form>
<h2>Правила паролей</h2>
<form onsubmit="return wnam.submit(this, '/wnam/settings/password')">
<label>Мин. длина <input name="minLength" value="${settings.passwordRules.minLength}" size="3"></label>
<label><input type="checkbox" name="needNumbers" value="true" ${settings.passwordRules.needNumbers ? 'checked' : ''}> цифры</label>
<label><input type="checkbox" name="needSpecSymbol" value="true" ${settings.passwordRules.needSpecSymbol ? 'checked' : ''}> спецсимволы</label>
<label><input type="checkbox" name="needSmallLargeSymbol" value="true" ${settings.passwordRules.needSmallLargeSymbol ? 'checked' : ''}> большие и маленькие буквы</label>
<button type="submit">Сохранить правила</button>
</form>
<p><a href="/wnam/settings/get">Настройки (JSON)</a></p>
<%@ include file="footer.jsp" %>
