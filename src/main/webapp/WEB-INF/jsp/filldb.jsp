<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Заполнение базы тестовыми данными</h1>
<c:choose><c:when test="${not enable_test}"><p class="error">Тестовые интерфейсы выключены (Настройки → Тестовые интерфейсы)</p></c:when>
<c:otherwise><p class="error">Внимание: все клиенты, сессии, площадки, серверы доступа и пользователи будут удалены.</p></c:otherwise></c:choose>
<form onsubmit="return wnam.submit(this, '/wnam/filldb')">
<table><c:forEach var="f" items="numClients:Клиентов:2,clientLevels:Уровней клиентов:2,numSites:Площадок:2,numServers:Серверов доступа:1,numPages:Шаблонов на пользователя:5,numManagers:Менеджеров:1,numCustomers:Посетителей:10,numSessions:Сессий на посетителя:2">
<c:set var="parts" value="${fn:split(f, ':')}"/><tr><td>${parts[1]}</td><td><input name="${parts[0]}" value="${parts[2]}" size="6"></td></tr>
</c:forEach></table>
<button type="submit" ${enable_test ? '' : 'disabled'}>Заполнить</button>
</form>
<%@ include file="footer.jsp" %>
