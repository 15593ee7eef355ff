<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Доступность точек доступа"/><c:set var="action" value="rep_dit_ap"/>
<%@ include file="rep_form.jsp" %>
<input type="hidden" name="type" value="ap">
<label><input type="checkbox" name="type" value="yes" ${fn:contains(report.type, 'yes') ? 'checked' : ''}> только проблемные</label>
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_ap/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_ap/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<table><tr><th>Точка доступа</th><th>MAC</th><th>Адрес</th><th>Доступность, %</th><th>В сети</th><th>Не в сети</th><th>Сейчас</th><th></th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.apName}</td><td>${d.apMac}</td><td>${d.siteName}</td><td>${d.availability}</td>
<td>${d.online}</td><td>${d.offline}</td><td>${d.onlineNow ? 'в сети' : 'не в сети'}</td>
<td><a href="#" onclick="return apInfo('${d.apMac}')">замеры</a></td></tr></c:forEach>
</table>
<table id="apinfo"><thead><tr><th>MAC</th><th>Время</th><th>В сети</th></tr></thead><tbody></tbody></table>
<script>
function apInfo(mac) {
    wnam.table('apinfo', 'rep_dit_ap/info', ['apMac', function (r) { return new Date(r.lastChecked * 1000).toLocaleString(); }, 'onlineNow'],
        {mac: mac, startTime: '${startTime}', endTime: '${endTime}'});
    return false;
}
</script>
</c:if>
<%@ include file="footer.jsp" %>
