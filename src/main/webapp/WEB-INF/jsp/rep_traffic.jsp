<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Распределение трафика"/><c:set var="action" value="rep_traffic"/>
<%@ include file="rep_form.jsp" %>
<label><input type="checkbox" name="type" value="checked" ${report.type == 'checked' ? 'checked' : ''}> только новые клиенты</label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data}">
<table><tr><th>Диапазон</th><th>Клиенты</th><th>%</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.range}</td><td>${d.users}</td><td>${d.percent}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
