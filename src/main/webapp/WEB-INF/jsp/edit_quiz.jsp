<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Опрос</h1>
<form id="qf" onsubmit="return save(this)">
<input type="hidden" name="id" value="${quiz.id}">
<p><label>Название <input name="name" value="${quiz.name}" size="40"></label></p>
<p><label>Форма опроса <select name="formName" data-v="${quiz.formName}"></select></label>
<label>Форма завершения <select name="completeFormName" data-v="${quiz.completeFormName}"></select></label></p>
<p><label>После опроса <select name="completeAction"><c:forEach var="a" items="ORIGINAL,URL,COMPLETE_FORM,ADV"><option ${a == quiz.completeAction ? 'selected' : ''}>${a}</option></c:forEach></select></label>
<label>Ссылка <input name="url" value="${fn:escapeXml(quiz.url)}"></label></p>
<p><label>Повтор через, дней <input name="daysToRepeat" value="${quiz.daysToRepeat}" size="3"></label>
<label>При повторе <select name="repeatAction"><c:forEach var="a" items="ORIGINAL,URL,COMPLETE_FORM,ADV"><option ${a == quiz.repeatAction ? 'selected' : ''}>${a}</option></c:forEach></select></label></p>
<h2>Вопросы</h2>
<table id="qs"><thead><tr><th>Вопрос</th><th>Тип</th><th>Ответы (по одному в строке)</th><th></th></tr></thead><tbody></tbody></table>
<p><button type="button" onclick="addQ({})">Добавить вопрос</button> <button type="submit">Сохранить</button></p>
</form>
<script>
var blocks = JSON.parse("${questionBlocks}");
function addQ(b) {
    var tr = document.createElement('tr');
    tr.innerHTML = '<td><input class="q" size="40"></td><td><select class="t"><option>SINGLE</option><option>MULTIPLE</option><option>TEXT</option></select></td>'
        + '<td><textarea class="a" rows="3"></textarea></td><td><a href="#" onclick="this.closest(\'tr\').remove();return false;">удалить</a></td>';
    tr.querySelector('.q').value = b.question || '';
    tr.querySelector('.t').value = b.type || 'SINGLE';
    tr.querySelector('.a').value = (b.answers || []).join('\n');
    document.querySelector('#qs tbody').appendChild(tr);
}
blocks.forEach(addQ);
wnam.get('/wnam/containers/select', {category: 'QUIZ'}).then(function (list) {
    document.querySelectorAll('#qf select[data-v]').forEach(function (s) {
        s.add(new Option('', ''));
        list.forEach(function (c) { s.add(new Option(c.name, c.id, false, c.id === s.dataset.v)); });
    });
});
function save(form) {
    var q = {};
    new FormData(form).forEach(function (v, k) { q[k] = v; });
    q.questionBlocks = Array.from(document.querySelectorAll('#qs tbody tr')).map(function (tr) {
        return {question: tr.querySelector('.q').value, type: tr.querySelector('.t').value,
            answers: tr.querySelector('.a').value.split('\n').map(function (s) { return s.trim(); }).filter(Boolean)};
    });
    fetch('/wnam/quiz/update', {method: 'POST', credentials: 'same-origin', body: JSON.stringify(q),
        headers: {'Content-Type': 'application/json', 'Accept': 'application/json'}})
        .then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.href = '/wnam/quiz'; } }); });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
