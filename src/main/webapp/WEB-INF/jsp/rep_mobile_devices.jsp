<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Мобильные устройства"/><c:set var="action" value="rep_mobile_devices"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_mobile_devices/html')">HTML</a> <a href="#" onclick="return repExport('rep_mobile_devices/xls')">XLS</a>
</form>
<c:if test="${not empty data}">
<p><img src="rep_mobile_devices/images/chart.png" alt="график"></p>
<table><tr><th>Состояние</th><th>Запросов</th><th>MAC-адресов</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.statusLabel}</td><td>${d.count}</td><td>${d.macCount}</td></tr></c:forEach></table>
</c:if>
<%@ include file="footer.jsp" %>
