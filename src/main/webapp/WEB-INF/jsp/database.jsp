<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>База данных ${db_name}</h1>
<table><tr><th>Коллекция</th><th>Записей</th><th>Размер</th><th>На диске</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.name}</td><td>${d.count}</td><td>${d.size}</td><td>${d.diskSize}</td></tr></c:forEach>
<tr><th>Итого</th><th>${summary.count}</th><th>${summary.size}</th><th>${summary.diskSize}</th></tr></table>
<c:if test="${not empty nfdump}"><p>NetFlow: ${nfdump.db} ${nfdump.fs} ${nfdump.blocks_percent}% ${nfdump.stat}</p></c:if>
<c:if test="${not empty cluster}"><p>Кластер: узлов ${fn:length(cluster.nodes)}, задач ${cluster.scheduledTasks}</p></c:if>
<h2>Удаление данных</h2>
<form onsubmit="return wnam.submit(this, '/wnam/database')">
<label><input type="checkbox" name="customers" value="true"> клиенты</label>
<label><input type="checkbox" name="sessions" value="true"> сессии</label>
<label><input type="checkbox" name="cmdlogs" value="true"> журнал</label>
<label><input type="checkbox" name="flows" value="true"> потоки</label><br>
<label><input type="radio" name="toDelete" value="fromto" checked> с <input name="startDate" placeholder="дд.мм.гггг"> по <input name="endDate" placeholder="дд.мм.гггг"></label>
<label><input type="radio" name="toDelete" value="all"> всё</label>
<button type="submit" onclick="return confirm('Удалить данные?')">Удалить</button>
</form>
<h2>Автоочистка и журналы</h2>
<form method="post" action="/wnam/autocleanup">
<label>Хранить, дней <input name="autoclean" value="${autoclean}" size="4"></label>
<label><input type="checkbox" name="noauthlog" ${noauthlog == 'on' ? 'checked' : ''}> не писать авторизации</label>
<label><input type="checkbox" name="noadlog" ${noadlog == 'on' ? 'checked' : ''}> не писать показы рекламы</label>
<button type="submit">Сохранить</button>
</form>
<p><button onclick="wnam.post('/wnam/database/flushcache').then(alert)">Сбросить кэш</button></p>
<h2>Общая база</h2>
<form onsubmit="return wnam.submit(this, '/wnam/commonbase')">
<label>Адрес <input name="url" value="${fn:escapeXml(commonbase.url)}"></label> <label>Ключ <input name="key" value="${fn:escapeXml(commonbase.key)}"></label>
<label><input type="checkbox" name="onlineRequests" value="true" ${commonbase.onlineRequests ? 'checked' : ''}> онлайн-запросы</label>
<label>Синхронизация <input name="syncTime" value="${commonbase.syncTime}" placeholder="ЧЧ:мм" size="5"></label>
<button type="submit">Сохранить</button>
</form>
<p id="cbi">Синхронизация: ${commonbaseInfo.lastSync}, состояние ${commonbaseInfo.status}, отправлено ${commonbaseInfo.sentCustomers},
запросов ${commonbaseInfo.requests}, успешно ${commonbaseInfo.successResponse}, кэш ${commonbaseInfo.cacheSize}</p>
<p><button onclick="cb('/wnam/commonbase/sync')">Синхронизировать</button> <button onclick="cb('/wnam/commonbase/flush')">Очистить кэш общей базы</button></p>
<script>
function cb(url) {
    wnam.post(url).then(function (t) { var i = JSON.parse(t); document.getElementById('cbi').textContent = 'Синхронизация: ' + i.lastSync + ', отправлено ' + i.sentCustomers + ', кэш ' + i.cacheSize; }, function (e) { alert(e.message); });
}
</script>
<%@ include file="footer.jsp" %>
