<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Ограничения</h1>
<form onsubmit="return wnam.submit(this, '/wnam/settings_limit')">
<p><c:forEach var="f" items="checkSessLength,checkSessionCountLimit,checkSessionLengthLimit,checkSessionVolumeLimit,checkWorkhours,workhoursWeekend,checkSpeedLimit,checkVolumeLimit,checkSmsCountLimit,checkSmsSiteCountLimit,checkSmsSiteBatchLimit,checkFirstSessionLength,firstSessionOnlyThisSite,checkNextSessionTransparent,nextSessionAnySite">
<label><input type="checkbox" name="${f}" value="true" ${lp[f] ? 'checked' : ''}> ${f}</label><br>
</c:forEach></p>
<table><c:forEach var="f" items="sessLength,sessionCountLimit,sessionCountTime,sessionLengthLimit,sessionLengthTime,sessionVolumeLimit,sessionVolumeTime,workhoursFrom,workhoursTo,speedLimitRx,speedLimitTx,volumeLimit,actionOver,coaParams,smsCountLimit,smsCountTime,smsSiteCountLimit,smsSiteCountTime,smsSiteBatchLimit,smsSiteBatchDay,firstSessionLength,firstSessionDelay,nextSessionDelay,speedLimitOverRx,speedLimitOverTx,redirectURL,formName">
<tr><td>${f}</td><td><input name="${f}" value="${fn:escapeXml(lp[f])}"></td></tr>
</c:forEach>
<tr><td>method</td><td><select name="method"><option value="URL" ${lp.method == 'URL' ? 'selected' : ''}>URL</option><option value="FORM" ${lp.method == 'FORM' ? 'selected' : ''}>FORM</option></select></td></tr>
</table>
<p><button type="submit">Сохранить</button></p>
</form>
<%@ include file="footer.jsp" %>
