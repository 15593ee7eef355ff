<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Задания</h1>
<table id="st"><thead><tr><th>Расписание</th><th>Cron</th><th>Получатель</th><th>Пользователь</th><th>Отчёт</th><th></th></tr></thead><tbody></tbody></table>
<h2>Задание</h2>
<form id="sf" onsubmit="return wnam.submit(this, '/wnam/schedulertasks')">
<input type="hidden" name="id">
<p><label>Расписание <select name="schedule"><option>DAY</option><option>WEEK</option><option>MONTH</option><option>CRON</option></select></label>
<label>Cron <input name="cron" placeholder="0 0 8 * * *"></label></p>
<p><label>Получатель <select name="recipient"><option>ADMIN</option><option>SITE_OWNER</option><option>USER</option></select></label>
<label>Пользователь <select name="user"><option value=""></option><c:forEach var="u" items="${users}"><option value="${u.id}">${u.login}</option></c:forEach></select></label></p>
<p><label>Тип отчёта <select name="reportType"><option>ACTIVITY_PERIOD</option></select></label>
<label>Шаблон отчёта <select name="report" id="reports"></select></label>
<label>Период <select name="period"><option>HOUR</option><option selected>DAY</option><option>WEEK</option><option>MONTH</option></select></label></p>
<p><button type="submit">Сохранить</button> <button type="button" onclick="wnam.submit(this.form, '/wnam/schedulertasks/test')">Отправить сейчас</button>
<button type="reset" onclick="this.form.id.value=''">Новое</button></p>
</form>
<script>
var sf = document.getElementById('sf');
wnam.get('/wnam/containers/select', {category: 'REPORTS'}).then(function (l) { l.forEach(function (c) { document.getElementById('reports').add(new Option(c.name, c.id)); }); });
wnam.table('st', '/wnam/schedulertasks/page', ['scheduleLabel', 'cron', 'recipientLabel', 'userName', 'reportName', function (r) {
    return '<a href="#" onclick="return crud.edit(sf, \'/wnam/schedulertasks/' + r.id + '\')">изменить</a> '
        + '<a href="#" onclick="return crud.del(\'/wnam/schedulertasks/' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
