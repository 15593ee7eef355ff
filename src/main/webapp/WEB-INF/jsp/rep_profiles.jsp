<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Профили соцсетей"/><c:set var="action" value="rep_profiles"/>
<%@ include file="rep_form.jsp" %>
<button type="submit">Сформировать</button> <a href="#" onclick="return repExport('rep_profiles/csv')">Профили в CSV</a>
</form>
<c:if test="${not empty data}">
<table><tr><th>Период</th><th>По соцсетям</th><th>Прочие</th><th>Всего</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.title}</td><td><c:forEach var="e" items="${d.sessions}">${e.key}: ${e.value} </c:forEach></td><td>${d.otherSessions}</td><td>${d.all}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
