<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Распределение клиентов по точкам доступа"/><c:set var="action" value="rep_dit_custbyap"/>
<%@ include file="rep_form.jsp" %>
<input type="hidden" name="type" value="table">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_custbyap/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_custbyap/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>Точка доступа</th><th>MAC</th><th>Адрес</th><th>Клиенты</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.apName}</td><td>${d.apMac}</td><td>${d.siteName}</td><td>${d.customerCount}</td>
<td><span style="display:inline-block;height:10px;width:${d.percent}px;background:#${percent_color}"></span> ${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
