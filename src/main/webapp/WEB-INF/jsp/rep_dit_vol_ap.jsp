<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_dit_menu.jsp" %>
<c:set var="title" value="Трафик по точкам доступа"/><c:set var="action" value="rep_dit_vol_ap"/>
<%@ include file="rep_form.jsp" %>
<input type="hidden" name="type" value="table">
<button type="submit">Сформировать</button>
<a href="#" onclick="return repExport('rep_dit_vol_ap/html')">HTML</a> <a href="#" onclick="return repExport('rep_dit_vol_ap/xls')">XLS</a>
</form>
<c:if test="${not empty report.type}">
<p>Всего получено ${allReceived} ГБ, отправлено ${allSent} ГБ</p>
<table><tr><th>Точка доступа</th><th>MAC</th><th>Адрес</th><th>Получено<c:if test="${not empty data}">, ${data[0].unit}</c:if></th><th>Отправлено</th></tr>
<c:forEach var="d" items="${data}"><tr><td>${d.apName}</td><td>${d.apMac}</td><td>${d.siteName}</td>
<td><span style="display:inline-block;height:10px;width:${d.percentReceived}px;background:#${percent_color1}"></span> ${d.receivedUnit}</td>
<td><span style="display:inline-block;height:10px;width:${d.percentSent}px;background:#${percent_color2}"></span> ${d.sentUnit}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
