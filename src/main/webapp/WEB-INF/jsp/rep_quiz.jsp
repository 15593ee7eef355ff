<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Отчёт по опросам"/><c:set var="action" value="rep_quiz"/>
<%@ include file="rep_form.jsp" %>
<label>Опрос <select name="quizId"><c:forEach var="q" items="${quizList}"><option value="${q.id}" ${q.id == report.quizId ? 'selected' : ''}>${fn:escapeXml(q.name)}</option></c:forEach></select></label>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_quiz/csv')">CSV</a>
</form>
<c:if test="${not empty data}">
<p>Показано ${data.shown}, пройдено ${data.passed} (${data.percent}%)</p>
<c:forEach var="q" items="${data.questions}">
<h3>${fn:escapeXml(q.question)}</h3>
<table><tr><th>Ответ</th><th>Количество</th></tr><c:forEach var="a" items="${q.answers}"><tr><td>${q.type == 'TEXT' ? a.answer : fn:escapeXml(a.answer)}</td><td>${a.count}</td></tr></c:forEach></table>
</c:forEach>
</c:if>
<%@ include file="footer.jsp" %>
