<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Производители и ОС устройств"/><c:set var="action" value="rep_vendor"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<h2>Производители</h2>
<table><tr><th>Производитель</th><th>Клиенты</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.sent}</td></tr></c:forEach>
</table>
<h2>Операционные системы</h2>
<table><tr><th>ОС</th><th>Клиенты</th><th>%</th></tr>
<c:forEach var="d" items="${data_os}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.sent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
