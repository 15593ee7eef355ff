<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Пересечение площадок"/><c:set var="action" value="rep_site_cross"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty selectedSite}"><p>${selectedSite.siteName}: клиентов ${selectedSite.customers}, сессий ${selectedSite.sessions}</p></c:if>
<c:if test="${not empty data}">
<table><tr><th>Площадка</th><th>Клиенты</th><th>Сессии</th><th>Общие клиенты</th><th>Их сессии</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.siteName}</td><td>${d.customers}</td><td>${d.sessions}</td><td>${d.crossCustomers}</td><td>${d.crossSessions}</td><td>${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
