<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трафик по площадкам"/><c:set var="action" value="rep_site"/>
<%@ include file="rep_form.jsp" %>
<label><input type="checkbox" name="old_type" value="true"> по сессиям</label>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_site/html')">HTML</a> <a href="#" onclick="return repExport('rep_site/xls')">XLS</a>
</form>
<c:if test="${not empty data}">
<table><tr><th>Площадка</th><th>Сессии</th><th>Клиенты</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.uniqCustomers}</td><td>${d.sentUnit}</td><td>${d.receivedUnit}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
