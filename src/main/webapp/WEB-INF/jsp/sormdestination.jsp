<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="crud.jsp" %>
<h1>Получатели СОРМ</h1>
<c:if test="${not feat_sorm}"><p class="error">Функция СОРМ не лицензирована</p></c:if>
<p>Пакетов Start: ${pkt_start}, Stop: ${pkt_stop}. <a href="/wnam/sormdestination/savesorm3">Записать файл СОРМ-3</a></p>
<table id="sd"><thead><tr><th>Адрес</th><th>Порт</th><th>Секрет</th><th>Регионы</th><th></th></tr></thead><tbody></tbody></table>
<h2>Получатель</h2>
<form id="df" onsubmit="return wnam.submit(this, '/wnam/sormdestination')">
<input type="hidden" name="id">
<label>Адрес <input name="ip"></label> <label>Порт <input name="port" value="1813" size="5"></label> <label>Секрет <input name="secret"></label>
<label>Регионы (теги площадок через запятую, * все) <input name="regions" value="*"></label>
<button type="submit">Сохранить</button> <button type="reset" onclick="this.form.id.value=''">Новый</button>
</form>
<script>
var df = document.getElementById('df'), rows = {};
crud.ptable('sd', '/wnam/sormdestination/page', ['ip', 'port', 'secret', 'regions', function (r) {
    rows[r.id] = r;
    return '<a href="#" onclick="df.reset();return crud.fill(df, rows[\'' + r.id + '\'])">изменить</a> <a href="#" onclick="return crud.del(\'/wnam/sormdestination/' + r.id + '\')">удалить</a>'; }]);
</script>
<%@ include file="footer.jsp" %>
