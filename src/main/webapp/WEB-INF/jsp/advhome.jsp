<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Реклама</h1>
<p><a href="adv_company">Кампании</a> | <a href="advertisers">Рекламодатели</a> | <a href="advblock">Рекламные блоки</a> |
<a href="advrep_time">Отчёт по времени</a> | <a href="advrep_site">по площадкам</a> | <a href="advrep_company">по кампаниям</a> | <a href="advrep_adv">по рекламодателям</a></p>
<table>
<tr><th>Активных кампаний</th><td>${stat.active}</td></tr>
<tr><th>Неактивных кампаний</th><td>${stat.inactive}</td></tr>
<tr><th>Завершённых кампаний</th><td>${stat.completed}</td></tr>
<tr><th>Рекламодателей</th><td>${stat.advertizers}</td></tr>
<tr><th>Площадок</th><td>${stat.sites}</td></tr>
</table>
<h2>Показы по площадкам за всё время</h2>
<table id="sites"><thead><tr><th>Площадка</th><th>Кампаний</th><th>Показы</th><th>Клики</th></tr></thead><tbody></tbody></table>
<h2>Показы за период</h2>
<form onsubmit="return stat(this)">
<label>с <input name="start" placeholder="дд.мм.гггг чч:мм:сс"></label> <label>по <input name="end" placeholder="дд.мм.гггг чч:мм:сс"></label>
<label>Шаг, с <select name="period"><option value="0">авто</option><option>300</option><option>3600</option><option>7200</option></select></label>
<button type="submit">Показать</button>
</form>
<table id="stat"><thead><tr><th>Начало</th><th>Показы</th><th>Клики</th></tr></thead><tbody></tbody></table>
<script>
wnam.table('sites', 'advhome/page', ['siteId', 'companyId', 'displayCount', 'clickCount']);
function stat(f) {
    var data = {};
    new FormData(f).forEach(function (v, k) { data[k] = v; });
    wnam.post('advstat', data).then(function (t) {
        var body = document.querySelector('#stat tbody');
        body.innerHTML = '';
        JSON.parse(t).forEach(function (r) {
            var tr = body.insertRow();
            [new Date(r.begin).toLocaleString(), r.displayCount, r.clickCount].forEach(function (v) { tr.insertCell().textContent = v; });
        });
    }, function (e) { alert(e.message); });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
