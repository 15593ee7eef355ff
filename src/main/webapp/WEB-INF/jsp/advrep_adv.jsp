<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Показы рекламы по рекламодателям"/><c:set var="action" value="advrep_adv"/>
<%@ include file="advrep_form.jsp" %>
<label>Рекламодатель <select name="advertiser"><option value="">Все</option>
<c:forEach var="a" items="${advertisers}"><option ${a == report.advertiser ? 'selected' : ''}>${a}</option></c:forEach></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Рекламодатель</th><th>Показы</th><th>Клики</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.advertiser}</td><td>${d.displayCount}</td><td>${d.clickCount}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
