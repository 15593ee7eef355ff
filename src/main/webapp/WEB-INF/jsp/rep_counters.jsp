<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ include file="rep_menu.jsp" %>
<h1>Счётчики событий</h1>
<c:if test="${not empty error}"><p class="error">${error}</p></c:if>
<jsp:useBean id="startDate" class="java.util.Date"/><jsp:setProperty name="startDate" property="time" value="${startTime}"/>
<form method="post" action="rep_counters" id="repform">
<label>На момент <input name="startDate" value="<fmt:formatDate value="${startDate}" pattern="dd.MM.yyyy HH:mm"/>" size="17"></label>
<button type="submit">Сформировать</button> <a href="#" onclick="return repExport('rep_counters/csv')">CSV за сутки</a>
</form>
<script>function repExport(url) { location.href = url + '?' + new URLSearchParams(new FormData(document.getElementById('repform'))).toString(); return false; }</script>
<c:if test="${not empty data}">
<table><tr><th>Событие</th><th>Сутки: всего</th><th>макс./мин</th><th>Час: всего</th><th>макс./мин</th><th>5 минут: всего</th><th>макс./мин</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.type}</td><td>${d.day.total}</td><td>${d.day.max}</td><td>${d.hour.total}</td><td>${d.hour.max}</td><td>${d.fivemin.total}</td><td>${d.fivemin.max}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
