<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Перенаправление после авторизации</h1>
<form onsubmit="return wnam.submit(this, '/wnam/settings_redirect')">
<p><label>Метод <select name="method">
<c:forEach var="m" items="ORIGINAL,URL,FORM,QUIZ,ADV,EXTADV,PAY"><c:if test="${(m != 'ADV' && m != 'EXTADV' || feat_adv) && (m != 'PAY' || pay)}"><option value="${m}" ${m == redirect.method ? 'selected' : ''}>${m}</option></c:if></c:forEach>
</select></label></p>
<p><label>Ссылка <input name="redirectURL" value="${fn:escapeXml(redirect.redirectURL)}" size="40"></label></p>
<p><label>Шаблон <select name="formName" id="forms"><option value="${redirect.formName}">${redirect.formName}</option></select></label></p>
<p><label>Опрос <select name="quizId"><option value=""></option><c:forEach var="q" items="${quizList}"><option value="${q.id}" ${q.id == redirect.quizId ? 'selected' : ''}>${fn:escapeXml(q.name)}</option></c:forEach></select></label>
<label>Тариф <select name="tariffId"><option value=""></option><c:forEach var="t" items="${tariffList}"><option value="${t.id}" ${t.id == redirect.tariffId ? 'selected' : ''}>${fn:escapeXml(t.name)}</option></c:forEach></select></label></p>
<p><label>Показов рекламы <input name="numAdvShow" value="${redirect.numAdvShow}" size="3"></label></p>
<p><button type="submit">Сохранить</button></p>
</form>
<script>
wnam.get('/wnam/containers/select', {category: 'REDIRECT'}).then(function (list) {
    var s = document.getElementById('forms'), cur = s.value;
    list.forEach(function (c) { var o = new Option(c.name, c.id, false, c.id === cur); s.add(o); });
});
</script>
<%@ include file="footer.jsp" %>
