<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="settings_menu.jsp" %>
<h1>Параметры</h1>
<table id="params"><thead><tr><th>Ключ</th><th>Значение</th><th>По умолчанию</th><th>Тип</th><th>Мин.</th><th>Макс.</th><th>Описание</th><th>Изменён</th><th>Кем</th></tr></thead><tbody></tbody></table>
<h2>Изменить</h2>
<form id="pform" onsubmit="return wnam.submit(this, '/wnam/add_settings/update')">
<label>Ключ <input name="key" required></label> <label>Значение <input name="value" size="40"></label>
<button type="submit">Сохранить</button>
</form>
<script>
wnam.table('params', '/wnam/add_settings/page', [function (r) { return '<a href="#" onclick="var f=document.getElementById(\'pform\');f.key.value=\'' + r.key + '\';f.value.value=this.dataset.v;return false;" data-v="' + (r.value == null ? '' : String(r.value).replace(/"/g, '&quot;')) + '">' + r.key + '</a>'; },
    'value', 'def', 'type', 'min', 'max', 'description', 'changed', 'principal']);
</script>
<%@ include file="footer.jsp" %>
