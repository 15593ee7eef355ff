<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Ваучеры группы «${fn:escapeXml(group.name)}»</h1>
<p><a href="/wnam/vouchers">К группам</a>
<a target="_blank" href="/wnam/vouchers/print?id=${fn:escapeXml(group.id)}&amp;first=1&amp;last=1000&amp;all=1&amp;format=0">Печать таблицей</a>
<a target="_blank" href="/wnam/vouchers/print?id=${fn:escapeXml(group.id)}&amp;first=1&amp;last=1000&amp;all=0&amp;format=1">Печать по шаблону</a></p>
<table id="vouchers"><thead><tr><th>Код</th><th>Статус</th><th>Создан</th><th>Активирован</th><th>Действует до</th><th>Клиент</th><th>Заметка</th><th></th></tr></thead><tbody></tbody></table>
<h2>Ваучер</h2>
<form id="voucher" onsubmit="return wnam.submit(this, '/wnam/vouchers/update')">
<input type="hidden" name="id">
<p><label>Код <input name="code" readonly></label> <label>Заметка <input name="note"></label>
<label>Срок, ч <input name="duration"></label> <label>После активации, ч <input name="usedTime"></label> <label>Устройств <input name="allowedDevices"></label></p>
<p><label>Сессия, мин <input name="sessLength"></label> <label>Rx <input name="speedLimitRx"></label> <label>Tx <input name="speedLimitTx"></label>
<label><input type="checkbox" name="blocked" value="true"> Заблокирован</label></p>
<p><button>Сохранить</button></p>
</form>
<script>
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function act(fn, id, text) { return '<a href="#" data-id="' + esc(id) + '" onclick="' + fn + '(this.dataset.id); return false">' + text + '</a> '; }
function date(t) { return t ? new Date(t).toLocaleString() : ''; }
function edit(id) {
    wnam.get('/wnam/vouchers/voucher/' + encodeURIComponent(id)).then(function (v) {
        Array.prototype.forEach.call(document.getElementById('voucher').elements, function (el) {
            if (!el.name) { return; }
            if (el.type === 'checkbox') { el.checked = !!v[el.name]; } else { el.value = v[el.name] == null ? '' : v[el.name]; }
        });
    });
}
function del(id) {
    if (confirm('Удалить?')) {
        fetch('/wnam/voucher/' + encodeURIComponent(id), {method: 'DELETE', credentials: 'same-origin'}).then(function (r) { return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } }); });
    }
}
wnam.table('vouchers', '/wnam/vouchers/vouchers_page', ['code', 'status', function (v) { return date(v.createTime); }, function (v) { return date(v.activateTime); },
    function (v) { return v.expireTime ? date(v.expireTime) : 'бессрочно'; }, 'customerMac', 'note', function (v) {
    return act('edit', v.id, 'изменить') + '<a target="_blank" href="/wnam/vouchers/print_one?voucherId=' + encodeURIComponent(v.id) + '">печать</a> ' + act('del', v.id, 'удалить');
}], {groupId: '${fn:escapeXml(group.id)}'}).then(function () { var v = '${fn:escapeXml(voucherId)}'; if (v) { edit(v); } });
</script>
<%@ include file="footer.jsp" %>
