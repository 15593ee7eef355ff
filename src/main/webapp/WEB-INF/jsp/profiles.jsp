<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Профили</h1>
<table id="profiles"><thead><tr><th>Имя</th><th>Сессия, мин</th><th>Скорость Rx/Tx</th><th>Объём</th><th>Устройств</th><th></th></tr></thead><tbody></tbody></table>
<h2>Профиль</h2>
<form id="pf" onsubmit="return wnam.submit(this, '/wnam/profiles')">
<input type="hidden" name="id">
<p><label>Имя <input name="name" required></label></p>
<p><c:forEach var="f" items="checkSessLength,checkSpeedLimit,checkVolumeLimit,checkSessionCountLimit,checkSessionLengthLimit,checkSessionVolumeLimit,checkWorkhours,workhoursWeekend">
<label><input type="checkbox" name="${f}" value="true"> ${f}</label></c:forEach></p>
<table><c:forEach var="f" items="sessLength,speedLimitRx,speedLimitTx,volumeLimit,sessionCountLimit,sessionCountTime,sessionLengthLimit,sessionLengthTime,sessionVolumeLimit,sessionVolumeTime,workhoursFrom,workhoursTo,actionOver,speedLimitOverRx,speedLimitOverTx,maxDeviceCount">
<tr><td>${f}</td><td><input name="${f}"></td></tr></c:forEach></table>
<p><button type="submit">Сохранить</button> <button type="reset" onclick="this.form.id.value=''">Новый</button></p>
</form>
<script>
var rows = {};
wnam.table('profiles', '/wnam/profiles/page', ['name', 'sessLength', function (r) { return (r.speedLimitRx || '') + '/' + (r.speedLimitTx || ''); }, 'volumeLimit', 'maxDeviceCount',
    function (r) { rows[r.id] = r; return '<a href="#" onclick="document.getElementById(\'pf\').reset();return crud.fill(document.getElementById(\'pf\'), rows[\'' + r.id + '\'])">изменить</a> '
        + '<a href="#" onclick="return crud.del(\'/wnam/profiles?profileId=' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
