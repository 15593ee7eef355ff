<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Показы рекламы по времени"/><c:set var="action" value="advrep_time"/>
<%@ include file="advrep_form.jsp" %>
<label>Кампания <select name="advCompany"><option value="">Все</option>
<c:forEach var="a" items="${advcompany}"><option value="${a.id}" ${a.id == report.advCompany ? 'selected' : ''}>${a.name}</option></c:forEach></select></label>
<label>Площадка <select name="site"><option value="">Все</option>
<c:forEach var="s" items="${sites}"><option value="${s.id}" ${s.id == report.site ? 'selected' : ''}>${s.id} ${s.address}</option></c:forEach></select></label>
<label>Интервал, мин <input name="interval" value="${report.interval}" size="5"></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Начало</th><th>Конец</th><th>Показы</th><th>Клики</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.startPeriod}</td><td>${d.endPeriod}</td><td>${d.displayCount}</td><td>${d.clickCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
