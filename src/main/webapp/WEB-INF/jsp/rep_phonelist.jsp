<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Список телефонов (CSV)"/><c:set var="action" value="rep_phonelist/check_period"/>
<%@ include file="rep_form.jsp" %>
<a href="#" onclick="wnam.post('rep_phonelist/check_period', Object.fromEntries(new FormData(document.getElementById('repform')))).then(function () { repExport('rep_phonelist/csv'); }, function (e) { alert(e.message); }); return false;">Выгрузить CSV</a>
</form>
<%@ include file="footer.jsp" %>
