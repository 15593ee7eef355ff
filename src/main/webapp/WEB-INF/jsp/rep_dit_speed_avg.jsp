<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Средняя скорость на устройство"/><c:set var="action" value="rep_dit_speed_avg"/>
<%@ include file="rep_form.jsp" %>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<input type="hidden" name="type" value="chart">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_speed_avg/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_speed_avg/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>Входящий, Кбит/с</th><th>Исходящий, Кбит/с</th></tr><tr><td>${avgReceived}</td><td>${avgSent}</td></tr></table>
<p><img src="rep_dit_speed_avg/images/chart.png" alt="график"></p>
</c:if>
<%@ include file="footer.jsp" %>
