<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Методы доступа по направлениям"/><c:set var="action" value="rep_methods"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Метод</th><th>Направление</th><th>Отправлено</th><th>Доставлено</th><th>%</th><th>Подтверждено</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.method}</td><td>${d.direction}</td><td>${d.sent}</td><td>${d.delivered}</td><td>${d.percentd}</td><td>${d.confirmed}</td><td>${d.percentc}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
