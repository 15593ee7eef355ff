<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Платежи"/><c:set var="action" value="rep_payments"/>
<%@ include file="rep_form.jsp" %>
<label>Разбивка <select name="expand_by"><option value="site">по площадкам</option><option value="time" ${report.expand_by == 'time' ? 'selected' : ''}>по времени</option></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not pay}"><p><b>Платный доступ не разрешён лицензией</b></p></c:if>
<c:if test="${not empty data}">
<table><tr><th>Период/площадка</th><th>Сессии</th><th>Платные сессии</th><th>%</th><th>Покупки</th><th>Сумма</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sessions}</td><td>${d.paidsessions}</td><td>${d.percent}</td><td>${d.purchases}</td><td>${d.amount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
