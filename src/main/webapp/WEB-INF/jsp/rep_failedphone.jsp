<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Неподтверждённые номера"/><c:set var="action" value="rep_failedphone"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Телефон</th><th>Попытки</th><th>Устройства</th><th>Первая</th><th>Последняя</th><th>Статус</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.phone}</td><td>${d.count}</td><td>${d.smac}</td><td>${d.sfrom}</td><td>${d.sto}</td><td>${d.statusT}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
