<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Количество клиентов по номерам телефонов"/><c:set var="action" value="rep_dit_custbyphone"/>
<%@ include file="rep_form.jsp" %>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<input type="hidden" name="type" value="chart">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_custbyphone/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_custbyphone/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>Новые</th><th>Известные</th><th>Уникальные</th></tr>
<tr><td>${newCustomers}</td><td>${oldCustomers}</td><td>${uniqueCustomers}</td></tr></table>
<p><img src="rep_dit_custbyphone/images/chart.png" alt="график"></p>
</c:if>
<%@ include file="footer.jsp" %>
