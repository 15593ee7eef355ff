<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Группы ваучеров</h1>
<c:if test="${not empty owners}">
<form method="get" action="/wnam/vouchers"><label>Владелец <select name="owner"><option value="">все</option>
<c:forEach items="${owners}" var="o"><option ${o == owner ? 'selected' : ''}>${fn:escapeXml(o)}</option></c:forEach></select></label> <button>Показать</button></form>
</c:if>
<table id="groups"><thead><tr><th>Название</th><th>Ваучеров</th><th>Активировано</th><th>Формат кода</th><th>Срок, ч</th><th>Действие после активации, ч</th><th>Блок.</th><th></th></tr></thead><tbody></tbody></table>
<h2>Группа</h2>
<form id="group" onsubmit="return wnam.submit(this, '/wnam/vouchers')">
<input type="hidden" name="id"><input type="hidden" name="userId">
<input type="hidden" name="form" value="${fn:escapeXml(pageContainer)}">
<p><label>Название <input name="name"></label> <label>Количество <input name="voucherCount" value="10"></label>
<label>Формат кода <input name="codeFormat" value="NNNNNN"></label></p>
<p><label>Срок, ч (0 без срока) <input name="duration" value="0"></label> <label>После активации, ч <input name="usedTime" value="0"></label>
<label>Устройств <input name="allowedDevices" value="1"></label> <label>Сессия, мин <input name="sessLength"></label>
<label>Rx <input name="speedLimitRx"></label> <label>Tx <input name="speedLimitTx"></label>
<label><input type="checkbox" name="blocked" value="true"> Заблокирована</label></p>
<p><button>Сохранить</button> <button type="button" onclick="this.form.reset(); this.form.id.value = ''">Новая</button></p>
</form>
<h2>Выписать ваучер</h2>
<form id="voucher" onsubmit="return wnam.submit(this, '/wnam/vouchers/create')">
<p><button type="button" onclick="newVoucher()">Сгенерировать код</button>
<label>Код <input name="code"></label> <label>Имя <input name="name"></label> <label>Телефон для SMS <input name="phone"></label></p>
<p><label>Срок, ч <input name="duration" value="0"></label> <label>После активации, ч <input name="usedTime" value="0"></label>
<label>Устройств <input name="allowedDevices" value="1"></label> <label>Заметка <input name="note"></label></p>
<p><button>Выписать</button></p>
</form>
<script>
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function fill(form, obj) {
    Array.prototype.forEach.call(form.elements, function (el) {
        if (!el.name || !(el.name in obj)) { return; }
        if (el.type === 'checkbox') { el.checked = !!obj[el.name]; } else { el.value = obj[el.name] == null ? '' : obj[el.name]; }
    });
}
function send(method, url) {
    fetch(url, {method: method, credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
}
function edit(id) { wnam.get('/wnam/vouchers/' + encodeURIComponent(id)).then(function (g) { fill(document.getElementById('group'), g); }); }
function del(id) { if (confirm('Удалить группу со всеми ваучерами?')) { send('DELETE', '/wnam/vouchers/' + encodeURIComponent(id)); } }
function orphaned(id) { send('DELETE', '/wnam/vouchers_orphaned/' + encodeURIComponent(id)); }
function newVoucher() { wnam.get('/wnam/vouchers/new').then(function (v) { fill(document.getElementById('voucher'), v); }); }
wnam.table('groups', '/wnam/vouchers/page', ['name', 'voucherCount', 'activeCount', 'codeFormat', 'duration', 'usedTime', 'blocked', function (g) {
    var id = encodeURIComponent(g.id);
    return '<a href="/wnam/vouchers?groupId=' + id + '">ваучеры</a> <a target="_blank" href="/wnam/vouchers/print?id=' + id + '&first=1&last=1000&all=0&format=0">печать</a> '
        + act('edit', g.id, 'изменить') + act('orphaned', g.id, 'удалить без клиентов') + (g.def ? '' : act('del', g.id, 'удалить'));
}], {userId: '${fn:escapeXml(owner)}'});
</script>
<%@ include file="footer.jsp" %>
