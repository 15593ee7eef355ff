<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Консолидированный отчёт"/><c:set var="action" value="rep_dit_consolidated1"/>
<%@ include file="rep_form.jsp" %>
<input type="hidden" name="type" value="table">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_consolidated1/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_consolidated1/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>День</th><th>Получено, ГБ</th><th>Отправлено, ГБ</th><th>Новые клиенты</th><th>Всего клиентов</th><th>Средняя сессия</th><th>Переадресации</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.day}</td><td>${d.trafficIn}</td><td>${d.trafficOut}</td><td>${d.newCust}</td><td>${d.totalCust}</td><td>${d.avgSessionLenS}</td><td>${d.redirects}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
