<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Методы авторизации</h1>
<table id="methods"><thead><tr><th>Название</th><th>Тип</th><th></th></tr></thead><tbody></tbody></table>
<h2>Метод</h2>
<form id="mf" onsubmit="return wnam.submit(this, '/wnam/authmethods')">
<input type="hidden" name="id">
<p><label>Название <input name="name"></label>
<label>Тип <select name="ap.method"><c:forEach var="m" items="${accessMethods}"><option value="${m}">${m.title}</option></c:forEach></select></label></p>
<p><label>SMS-провайдер <select name="ap.smsProvider"><option value=""></option><c:forEach var="p" items="${smsproviders}"><option value="${p}">${p}</option></c:forEach></select></label>
<label>Провайдер звонков <select name="ap.callProvider"><option value=""></option><c:forEach var="p" items="${callproviders}"><option value="${p}">${p}</option></c:forEach></select></label></p>
<p><label>Шаблон (id) <input name="ap.formName"></label>
<label>Логин шлюза <input name="ap.smsGatewayLogin"></label> <label>Пароль шлюза <input name="ap.smsGatewayPassword"></label></p>
<p><label>Отправитель <input name="ap.smsHeader"></label> <label>Текст SMS <input name="ap.smsText"></label>
<label>Длина кода <input name="ap.smsLength" size="3"></label> <label>Срок <input name="ap.smsValidity" size="4"></label></p>
<p><label>Внешний URL <input name="ap.extUrl"></label> <label>Ключ API <input name="ap.apiKey"></label>
<label>Домен <input name="ap.domainName"></label></p>
<p><button type="submit">Сохранить</button> <button type="reset" onclick="this.form.id.value=''">Новый</button></p>
</form>
<script>
var mf = document.getElementById('mf');
wnam.table('methods', '/wnam/authmethods/page', ['name', 'methodName', function (r) {
    return '<a href="#" onclick="return crud.edit(mf, \'/wnam/authmethods/' + r.id + '\')">изменить</a> '
        + '<a href="#" onclick="return crud.del(\'/wnam/authmethods/' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
