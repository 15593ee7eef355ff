<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Показы рекламы по площадкам"/><c:set var="action" value="advrep_site"/>
<%@ include file="advrep_form.jsp" %>
<label>Кампания <select name="advCompany"><option value="">Все</option>
<c:forEach var="a" items="${advcompany}"><option value="${a.id}" ${a.id == report.advCompany ? 'selected' : ''}>${a.name}</option></c:forEach></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Площадка</th><th>Показы</th><th>Клики</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.siteName}</td><td>${d.displayCount}</td><td>${d.clickCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
