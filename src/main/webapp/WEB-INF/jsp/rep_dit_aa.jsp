<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Аутентификации и авторизации"/><c:set var="action" value="rep_dit_aa"/>
<%@ include file="rep_form.jsp" %>
<input type="hidden" name="type" value="chart">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_aa/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_aa/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<p><img src="rep_dit_aa/images/chart.png" alt="график"></p>
</c:if>
<%@ include file="footer.jsp" %>
