<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Поиск сессий"/><c:set var="action" value="rep_search_sess"/>
<%@ include file="rep_form.jsp" %>
<label>MAC <input name="mac" value="${report.mac}" size="17"></label>
<label>Телефон <input name="phone" value="${report.phone}" size="12"></label>
<label>Сессия <input name="sess_id" value="${report.sess_id}"></label>
<label>IP <input name="ip" value="${report.ip}" size="15"></label>
<label>MAC точки <input name="apmac" value="${report.apmac}" size="17"></label>
<label>Не больше <input name="limit" value="${report.limit}" size="4"></label>
<button type="submit">Найти</button>
</form>
<c:if test="${not empty sessions}">
<h2>Клиенты</h2>
<table><tr><th>MAC</th><th>Телефон</th><th>DHCP</th><th>Сессии</th></tr>
<c:forEach var="d" items="${users}"><tr><td>${d.mac}</td><td>${d.phone}</td><td>${d.dhcp}</td><td>${d.sessions}</td></tr></c:forEach>
</table>
<h2>Сессии</h2>
<table><tr><th>Начало</th><th>MAC</th><th>IP</th><th>Площадка</th><th>Длительность, мин</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${sessions}"><tr><td>${d.startTime}</td><td>${d.mac}</td><td>${d.ip}</td><td>${d.site}</td><td>${d.length}</td><td>${d.sent}</td><td>${d.received}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
