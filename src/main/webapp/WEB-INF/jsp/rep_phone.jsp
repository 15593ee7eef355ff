<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Телефоны и устройства"/><c:set var="action" value="rep_phone"/>
<%@ include file="rep_form.jsp" %>
<label>Не меньше <input name="devCount" value="${devCount}" size="3"> устройств/номеров</label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty data_dev or not empty data_phone}">
<h2>Номера с несколькими устройствами</h2>
<table><tr><th>Номер</th><th>Устройств</th><th>Устройства</th><th>Первое</th><th>Последнее</th></tr>
<c:forEach var="d" items="${data_dev}"><tr><td>${d.number}</td><td>${d.num_devices}</td><td>${d.list_devices}</td><td>${d.first_use}</td><td>${d.last_use}</td></tr></c:forEach>
</table>
<h2>Устройства с несколькими номерами</h2>
<table><tr><th>Устройство</th><th>Номеров</th><th>Номера</th><th>Первое</th><th>Последнее</th></tr>
<c:forEach var="d" items="${data_phone}"><tr><td>${d.number}</td><td>${d.num_devices}</td><td>${d.list_devices}</td><td>${d.first_use}</td><td>${d.last_use}</td></tr></c:forEach>
</table>
</c:if>
<%@ include file="footer.jsp" %>
