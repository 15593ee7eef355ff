<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Тариф</h1>
<form id="tf" onsubmit="return save(this)">
<input type="hidden" name="id" value="${tariff.id}">
<p><label>Название <input name="name" value="${fn:escapeXml(tariff.name)}"></label></p>
<p><label>Бесплатных подключений в день <input name="maxFreePerDay" value="${tariff.maxFreePerDay}" size="3"></label>
<label>Неудачных оплат в день <input name="maxPaymentsAttemptPerDay" value="${tariff.maxPaymentsAttemptPerDay}" size="3"></label>
<label>Бесплатная сессия, мин <input name="freeSessionTimeout" value="${tariff.freeSessionTimeout}" size="3"></label></p>
<p><label>Форма оплаты <input name="payForm" value="${tariff.payForm}"></label> <label>Информационная форма <input name="infoForm" value="${tariff.infoForm}"></label></p>
<p><label>При превышении <select name="overlimitAction"><option ${tariff.overlimitAction == 'URL' ? 'selected' : ''}>URL</option><option ${tariff.overlimitAction == 'FORM' ? 'selected' : ''}>FORM</option></select></label>
<label>Ссылка <input name="overlimitUrl" value="${fn:escapeXml(tariff.overlimitUrl)}"></label> <label>Форма <input name="overlimitForm" value="${tariff.overlimitForm}"></label></p>
<p><label>Шлюз <select name="paymentGatewayVendor"><c:forEach var="v" items="YANDEX_KASSA,UNITELLER,PAYME"><option ${v == tariff.paymentGatewayVendor ? 'selected' : ''}>${v}</option></c:forEach></select></label>
<label>Адрес <input name="pg.url" value="${fn:escapeXml(tariff.paymentGateway.url)}"></label> <label>Магазин <input name="pg.shopId" value="${tariff.paymentGateway.shopId}"></label>
<label>Витрина <input name="pg.scId" value="${tariff.paymentGateway.scId}"></label> <label>Пароль <input name="pg.password" value="${fn:escapeXml(tariff.paymentGateway.password)}"></label>
<label>Payme <input name="pg.paymeId" value="${tariff.paymentGateway.paymeId}"></label></p>
<p><c:forEach var="f" items="disabled,vipShowAdv,freeShowAdv,setCookie,production"><label><input type="checkbox" name="${f}" value="true" ${tariff[f] ? 'checked' : ''}> ${f}</label> </c:forEach>
<label>Домен cookie <input name="setCookieDomain" value="${tariff.setCookieDomain}"></label></p>
<h2>Элементы тарифа</h2>
<table id="el"><thead><tr><th>Название</th><th>Цена</th><th>Часов</th><th>Скорость Rx</th><th>Скорость Tx</th><th>Сессия</th><th>Трафик Rx</th><th>Трафик Tx</th><th></th></tr></thead><tbody></tbody></table>
<p><button type="button" onclick="addEl({})">Добавить элемент</button> <button type="submit">Сохранить</button> <a href="paidaccess">Назад</a></p>
</form>
<script>
var F = ['name', 'price', 'duration', 'speedLimitRx', 'speedLimitTx', 'sessionLengthLimit', 'volumeLimitRx', 'volumeLimitTx'];
function addEl(e) {
    var tr = document.createElement('tr');
    tr.innerHTML = F.map(function (f) { return '<td><input data-f="' + f + '" size="8"></td>'; }).join('') + '<td><a href="#" onclick="this.closest(\'tr\').remove();return false;">удалить</a></td>';
    F.forEach(function (f) { tr.querySelector('[data-f=' + f + ']').value = e[f] == null ? '' : e[f]; });
    document.querySelector('#el tbody').appendChild(tr);
}
(${empty tariffElements ? '[]' : tariffElements}).forEach(addEl);
function save(form) {
    var t = {paymentGateway: {}};
    new FormData(form).forEach(function (v, k) { if (k.indexOf('pg.') === 0) { t.paymentGateway[k.substring(3)] = v; } else { t[k] = v; } });
    t.tariffElements = Array.from(document.querySelectorAll('#el tbody tr')).map(function (tr, i) {
        var e = {number: i + 1};
        F.forEach(function (f) { var v = tr.querySelector('[data-f=' + f + ']').value; e[f] = f === 'name' ? v : (+v || 0); });
        return e;
    });
    fetch('/wnam/tariff', {method: 'POST', credentials: 'same-origin', body: JSON.stringify(t), headers: {'Content-Type': 'application/json', 'Accept': 'application/json'}})
        .then(function (r) { return r.text().then(function (x) { if (!r.ok) { alert(x); } else { location.href = '/wnam/paidaccess'; } }); });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
