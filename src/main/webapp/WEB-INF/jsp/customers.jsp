<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Клиенты</h1>
<p><a href="/wnam/customers_add">Добавить клиента</a> <a href="/wnam/customers_bwl">Белый и чёрный списки</a> <a href="/wnam/voucher_add">Выписать ваучер</a></p>
<form id="search" onsubmit="load(); return false">
<label>Поиск <input name="search[value]"></label>
<label>MAC <input name="searchMac" value="${fn:escapeXml(mac)}"></label> <label>Телефон <input name="searchPhone"></label>
<label>Состояние <select name="state"><option value="">все</option><option value="MAN">добавлены вручную</option><option value="WL">белый список</option><option value="BL">чёрный список</option><option value="VOUCHER">ваучер</option><option value="BLOCKED">блокированы</option><option value="NOPHONE">без телефона</option><option value="VIP">без рекламы</option><option value="PAID">платный доступ</option></select></label>
<label>Созданы за <select name="createTime"><option value="0">всё время</option><option value="60">час</option><option value="1440">сегодня</option><option value="10080">неделю</option></select></label>
<button>Найти</button>
</form>
<table id="customers"><thead><tr><th>MAC</th><th>Телефон</th><th>IP</th><th>Имя</th><th>Создан</th><th>Последний вход</th><th>Код</th><th></th></tr></thead><tbody></tbody></table>
<p id="total"></p>
<h2>Клиент</h2>
<form id="customer" onsubmit="return wnam.submit(this, '/wnam/customers/update')">
<input type="hidden" name="id">
<p><label>MAC <input name="mac" readonly></label> <label>Имя <input name="login"></label> <label>Пароль <input name="password"></label>
<label>Телефон <input name="phone"></label> <label>E-mail <input name="email"></label> <label>Код <input name="smsCode"></label></p>
<p><label>Порт <input name="portId"></label> <label>Client-Id <input name="clientId"></label>
<label>Сессия, мин <input name="sessLength"></label> <label>Rx <input name="speedLimitRx"></label> <label>Tx <input name="speedLimitTx"></label>
<label><input type="checkbox" name="noad" value="true"> Без рекламы</label>
<label><input type="checkbox" name="bypassSessionCountLimit" value="true"> Без ограничения числа сессий</label></p>
<p><label>Блокировка <select name="block_until"><option value="">не менять</option><option value="0">снять</option><option value="-1">навсегда</option><option value="24">на сутки</option></select></label>
<label>Блокировать через <select name="block_when"><option value="">не менять</option><option value="-1">сейчас</option><option value="24">сутки</option></select></label></p>
<p><label>Заметка <textarea name="note"></textarea></label></p>
<p><button>Сохранить</button>
<button type="button" onclick="op('resetcode')">Сбросить авторизацию</button>
<button type="button" onclick="op('restorecode')">Восстановить авторизацию</button>
<button type="button" onclick="if (confirm('Удалить?')) op('delete')">Удалить</button></p>
</form>
<pre id="details"></pre>
<h2>Платный доступ</h2>
<form onsubmit="return wnam.submit(this, '/wnam/customers/updatepay')">
<input type="hidden" name="id" id="payId">
<label>Действие <select name="action"><option value="1">добавить время</option><option value="0">обнулить</option><option value="2">объём</option></select></label>
<label>Время <input name="time" value="1"></label> <label>Единицы <select name="units"><option>HOUR</option><option>DAY</option><option>MONTH</option><option>MINUTE</option></select></label>
<label>Объём Rx <input name="tr_rx" value="0"></label> <label>Tx <input name="tr_tx" value="0"></label> <button>Применить</button>
</form>
<h2>Массовый сброс авторизации</h2>
<form onsubmit="wnam.post('/wnam/customers/resetauth', {type: this.type.value, day: this.day.value}).then(function (n) { alert('Сброшено: ' + n); }, function (e) { alert(e.message); }); return false">
<label>Кого <select name="type"><option value="0">без телефона</option><option value="1">не проходили авторизацию</option><option value="2">не пользовались доступом</option></select></label>
<label>Дней <input name="day" value="30"></label> <button>Сбросить</button>
</form>
<script>
function esc(v) { return String(v).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;'); }
function date(t) { return t ? new Date(t).toLocaleString() : ''; }
function load() {
    var params = {};
    new FormData(document.getElementById('search')).forEach(function (v, k) { params[k] = v; });
    wnam.table('customers', '/wnam/customers/page', ['mac', 'phone', 'ip', 'login', function (c) { return date(c.createDate); }, function (c) { return date(c.lastUseDate); }, 'smsCode',
        function (c) { return '<a href="#" data-id="' + esc(c.id) + '" onclick="edit(this.dataset.id); return false">открыть</a> <a href="/wnam/sessions?mac=' + encodeURIComponent(c.mac) + '">сессии</a>'; }], params)
        .then(function (res) { document.getElementById('total').textContent = 'Всего: ' + res.recordsTotal; });
}
function edit(id) {
    wnam.get('/wnam/customers/get', {id: id}).then(function (w) {
        var c = w.customer;
        document.getElementById('payId').value = c.id;
        Array.prototype.forEach.call(document.getElementById('customer').elements, function (el) {
            if (!el.name || el.name.indexOf('block_') === 0) { return; }
            if (el.type === 'checkbox') { el.checked = !!c[el.name]; } else { el.value = c[el.name] == null ? '' : c[el.name]; }
        });
        document.getElementById('details').textContent = JSON.stringify(w, null, 1);
    });
}
function op(name) {
    wnam.post('/wnam/customers/' + name, {id: document.getElementById('customer').id.value}).then(function () { location.reload(); }, function (e) { alert(e.message); });
}
load();
</script>
<%@ include file="footer.jsp" %>
