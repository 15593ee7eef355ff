<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Статистика SMS"/><c:set var="action" value="rep_smsstat"/>
<%@ include file="rep_form.jsp" %>
<label>Разбивка <select name="expand_by"><option value="site">по площадкам</option><option value="time" ${report.expand_by == 'time' ? 'selected' : ''}>по времени</option></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период/площадка</th><th>Отправлено</th><th>Доставлено</th><th>%</th><th>Подтверждено</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.period}</td><td>${d.sent}</td><td>${d.delivered}</td><td>${d.percentd}</td><td>${d.confirmed}</td><td>${d.percentc}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
