<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Профили клиентов (CSV)"/><c:set var="action" value="rep_customer_profiles"/>
<%@ include file="rep_form.jsp" %>
<label><input type="checkbox" name="type" value="sessions"> по сессиям периода</label>
<a href="#" onclick="return repExport('rep_customer_profiles/csv')">Выгрузить CSV</a>
</form>
<%@ include file="footer.jsp" %>
