<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Уровень сигнала"/><c:set var="action" value="rep_sessionrssi"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>RSSI, дБм</th><th>Замеры</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.negative_range}</td><td>${d.users}</td><td>${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
