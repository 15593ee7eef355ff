<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Показы рекламы по кампаниям"/><c:set var="action" value="advrep_company"/>
<%@ include file="advrep_form.jsp" %>
<label>Площадка <select name="site"><option value="">Все</option>
<c:forEach var="s" items="${sites}"><option value="${s.id}" ${s.id == report.site ? 'selected' : ''}>${s.id} ${s.address}</option></c:forEach></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Кампания</th><th>Рекламодатель</th><th>Показы</th><th>Клики</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.companyName}</td><td>${d.advertiser}</td><td>${d.displayCount}</td><td>${d.clickCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
