<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Показы и клики рекламы"/><c:set var="action" value="rep_adstat"/>
<%@ include file="rep_form.jsp" %>
<label>Блок <select name="adunit"><option value="-1">Все</option>
<c:forEach var="u" items="${adunit}"><option value="${u.key}" ${u.key == report.adunit ? 'selected' : ''}>${u.name}</option></c:forEach></select></label>
<label>Разбивка <select name="expand_by"><option value="site">по площадкам</option><option value="adunit" ${report.expand_by == 'adunit' ? 'selected' : ''}>по блокам</option><option value="time" ${report.expand_by == 'time' ? 'selected' : ''}>по времени</option></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период/площадка</th><th>Показы</th><th>Клики</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.viewed}</td><td>${d.clicked}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
