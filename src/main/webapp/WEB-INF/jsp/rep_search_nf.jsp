<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Поиск по NetFlow"/><c:set var="action" value="rep_search_nf"/>
<%@ include file="rep_form.jsp" %>
<label>URL или IP <input name="url" value="${report.url}"></label>
<button type="submit">Найти</button>
</form>
<c:if test="${not empty address}"><p>Адреса: ${address}</p></c:if>
<c:if test="${not empty flows}">
<h2>Потоки</h2>
<table><tr><th>Протокол</th><th>Источник</th><th>Порт</th><th>Назначение</th><th>Порт</th><th>Пакеты</th><th>Байт</th></tr>
<c:forEach var="d" items="${flows}"><tr><td>${d.proto}</td><td>${d.src_ip}</td><td>${d.src_port}</td><td>${d.dst_ip}</td><td>${d.dst_port}</td><td>${d.frames}</td><td>${d.octets}</td></tr></c:forEach>
</table>
</c:if>
<c:if test="${not empty sessions}">
<h2>Клиенты</h2>
<table><tr><th>MAC</th><th>Телефон</th><th>Сессии с адресом</th></tr>
<c:forEach var="d" items="${users}"><tr><td>${d.mac}</td><td>${d.phone}</td><td>${d.smsSentCount}</td></tr></c:forEach>
</table>
<h2>Сессии</h2>
<table><tr><th>Начало</th><th>MAC</th><th>IP</th><th>Площадка</th><th>Длительность, мин</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${sessions}"><tr><td>${d.startTime}</td><td>${d.mac}</td><td>${d.ip}</td><td>${d.site}</td><td>${d.length}</td><td>${d.sent}</td><td>${d.received}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
