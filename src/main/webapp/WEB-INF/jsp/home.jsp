<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1>Состояние системы</h1>
<c:if test="${not empty status}"><p class="error">${fn:escapeXml(status)}</p></c:if>
<table>
<tr><th>Версия</th><td>${fn:escapeXml(stat.version)}</td></tr>
<tr><th>Время работы</th><td>${fn:escapeXml(stat.uptime)}</td></tr>
<tr><th>Площадки</th><td>${stat.siteCount}</td></tr>
<tr><th>Серверы доступа</th><td>${stat.serverCount}</td></tr>
<tr><th>Точки доступа (активные)</th><td>${stat.activeAccessPoints}</td></tr>
<tr><th>Клиенты (активные)</th><td>${stat.customerCount} (${stat.activeCustomerCount})</td></tr>
<tr><th>Сессии</th><td>${stat.sessionCount}</td></tr>
<tr><th>SMS отправлено/подтверждено</th><td>${fn:escapeXml(stat.smsCount)}</td></tr>
<tr><th>Звонки</th><td>${fn:escapeXml(stat.callCount)}</td></tr>
<tr><th>Службы</th><td>${fn:escapeXml(stat.activeServices)}</td></tr>
<tr><th>Ответ RADIUS</th><td>${fn:escapeXml(stat.radiusResponse)}</td></tr>
<tr><th>Кластер</th><td>${fn:escapeXml(stat.clusterRole)} (${stat.serversInCluster})</td></tr>
</table>
<h2>Трафик за сутки</h2>
<button onclick="loadTraffic()">Показать</button>
<table id="traffic"><thead><tr><th>Время</th><th>Принято</th><th>Отправлено</th><th>Сессии</th><th>Новые</th></tr></thead><tbody></tbody></table>
<script>
function loadTraffic() {
    var end = Date.now();
    wnam.post('/wnam/traffic', {start: end - 86400000, end: end, period: 3600}).then(function (t) {
        var body = document.querySelector('#traffic tbody'); body.innerHTML = '';
        JSON.parse(t).forEach(function (r) {
            var tr = document.createElement('tr');
            [new Date(r.time).toLocaleString(), r.received, r.sent, r.sessions, r.freshSessions].forEach(function (v) {
                var td = document.createElement('td'); td.textContent = v; tr.appendChild(td);
            });
            body.appendChild(tr);
        });
    }, function (e) { alert(e.message); });
}
</script>
<%@ include file="footer.jsp" %>
