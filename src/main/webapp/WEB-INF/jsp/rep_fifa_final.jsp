<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<h1>${stadium}: итоговый отчёт</h1>
<form method="post" action="rep_fifa_final" id="finalform">
<label>Период <select name="period">
<c:forEach var="p" items="60:1 час,180:3 часа,1440:сутки,0:с ... по">
<c:set var="pv" value="${fn:substringBefore(p, ':')}"/><option value="${pv}" ${period == pv ? 'selected' : ''}>${fn:substringAfter(p, ':')}</option>
</c:forEach></select></label>
<label>с <input name="start" value="${start}" placeholder="дд.мм.гггг чч:мм:сс" size="19"></label>
<label>по <input name="end" value="${end}" placeholder="дд.мм.гггг чч:мм:сс" size="19"></label>
<label>Площадки <select name="sites" multiple><c:forEach var="s" items="${sites}"><option value="${s.id}" ${selectedSites.contains(s.id) ? 'selected' : ''}>${s.id} ${s.address}</option></c:forEach></select></label>
<br><label><input type="radio" name="filter" value="" ${empty filter ? 'checked' : ''}> все</label>
<label><input type="radio" name="filter" value="country" ${filter == 'country' ? 'checked' : ''}> страна</label>
<select name="country"><c:forEach var="c" items="${countries}"><option ${c == country ? 'selected' : ''}>${c}</option></c:forEach></select>
<label><input type="radio" name="filter" value="operator" ${filter == 'operator' ? 'checked' : ''}> оператор</label>
<select name="region" onchange="loadOperators(this.value)"><option></option><c:forEach var="r" items="${regions}"><option ${r == region ? 'selected' : ''}>${r}</option></c:forEach></select>
<select name="operator" id="operator"><c:if test="${not empty operator}"><option selected>${operator}</option></c:if></select>
<button type="submit">Сформировать</button>
<a href="#" onclick="return finalAll('html')">Полный отчёт HTML</a> <a href="#" onclick="return finalAll('xls')">XLS</a>
</form>
<c:if test="${not empty data}">
<table><tr><th>Код</th><th>Количество устройств</th><th>Значение</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.type.order}</td><td>${d.type.label}</td><td>${d.count}</td></tr></c:forEach>
</table>
</c:if>
<script>
function loadOperators(region) {
    wnam.get('rep_fifa_final/operators', {region: region}).then(function (list) {
        var s = document.getElementById('operator');
        s.innerHTML = '';
        list.forEach(function (o) { var op = document.createElement('option'); op.textContent = o; s.appendChild(op); });
    });
}
// The full report takes the real-time figures of the same period (POST rep_fifa, rep_fifa/chart) first.
function finalAll(format) {
    var f = document.getElementById('finalform');
    var p = {period: +f.period.value, start: f.start.value, end: f.end.value,
        sites: Array.from(f.sites.selectedOptions).map(function (o) { return o.value; })};
    var json = function (url, body) {
        return fetch(url, {method: 'POST', credentials: 'same-origin', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)});
    };
    json('rep_fifa', p).then(function (r) { return r.json(); })
        .then(function (d) { return new Promise(function (ok) { setTimeout(ok, 1100); })   // ReportFilter: one report POST a second
            .then(function () { return json('rep_fifa/chart', Object.assign(d, {chart: ''})); }); })
        .then(function () { location.href = 'rep_fifa_final/all/' + format; });
    return false;
}
</script>
<%@ include file="footer.jsp" %>
