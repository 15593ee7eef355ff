<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>RADIUS-сервер</h1>
<p>Обработано команд: ${cmd_processed}</p>
<form onsubmit="return wnam.submit(this, '/wnam/radiusd')">
<label><input type="checkbox" name="enabled" ${enabled ? 'checked' : ''}> RADIUS-сервер включён</label> <button type="submit">Сохранить</button>
</form>
<table><tr><th>Адрес</th><th>Первый пакет</th><th>Последний пакет</th><th>Auth</th><th>Accept</th><th>Reject</th><th>Acct</th><th>Acct-ответов</th><th>CoA</th><th>CoA успешно</th><th>Задержка</th></tr>
<c:forEach var="r" items="${radiusStat}"><tr><td>${r.ip}</td><td>${r.firstDate}</td><td>${r.lastDate}</td><td>${r.authReq}</td><td>${r.authRespSuccess}</td><td>${r.authRespFail}</td>
<td>${r.acctReq}</td><td>${r.acctResp}</td><td>${r.coaReq}</td><td>${r.coaRespSuccess}</td><td>${r.processingDelay}</td></tr></c:forEach></table>
<%@ include file="footer.jsp" %>
