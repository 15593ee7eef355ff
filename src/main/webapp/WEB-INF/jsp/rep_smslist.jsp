<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Список SMS (CSV)"/><c:set var="action" value="rep_smslist"/>
<%@ include file="rep_form.jsp" %>
<a href="#" onclick="return repExport('rep_smslist/csv')">Выгрузить CSV</a>
</form>
<%@ include file="footer.jsp" %>
