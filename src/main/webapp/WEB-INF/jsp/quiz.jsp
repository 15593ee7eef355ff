<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Опросы</h1>
<c:if test="${not empty owners}"><form method="get"><label>Владелец <select name="owner" onchange="this.form.submit()"><option value="">все</option>
<c:forEach var="u" items="${owners}"><option value="${u.login}" ${u.login == owner ? 'selected' : ''}>${u.login}</option></c:forEach></select></label></form></c:if>
<table><tr><th>Название</th><th>Владелец</th><th>Вопросов</th><th></th></tr>
<c:forEach var="q" items="${quizList}"><tr><td>${fn:escapeXml(q.name)}</td><td>${q.owner}</td><td>${fn:length(q.questionBlocks)}</td>
<td><a href="edit_quiz?id=${q.id}">изменить</a> <a href="view_quiz?id=${q.id}" target="_blank">просмотр</a>
<a href="#" onclick="return del('${q.id}')">удалить</a></td></tr></c:forEach></table>
<p><a href="edit_quiz?id=0">Новый опрос</a> | <a href="rep_quiz">Отчёт по опросам</a></p>
<script>
function del(id) {
    if (confirm('Удалить опрос?')) { wnam.post('quiz/delete', {id: id}).then(function () { location.reload(); }, function (e) { alert(e.message); }); }
    return false;
}
</script>
<%@ include file="footer.jsp" %>
