<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Трафик по времени"/><c:set var="action" value="rep_time"/>
<%@ include file="rep_form.jsp" %>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<label><input type="checkbox" name="old_type" value="true"> по сессиям</label>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_time/html')">HTML</a> <a href="#" onclick="return repExport('rep_time/xls')">XLS</a>
</form>
<c:if test="${not empty data}">
<p><img src="rep_time/images/chart.png" alt="график"></p>
<table><tr><th>Период</th><th>Сессии</th><th>Клиенты</th><th>Отправлено</th><th>Получено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.uniqCustomers}</td><td>${d.sentUnit}</td><td>${d.receivedUnit}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
