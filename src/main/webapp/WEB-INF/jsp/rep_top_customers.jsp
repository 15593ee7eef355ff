<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Топ клиентов"/><c:set var="action" value="rep_top_customers"/>
<%@ include file="rep_form.jsp" %>
<label>Число <input name="count" value="${report.count}" size="4"></label>
<label>По <select name="sort"><c:forEach var="s" items="received:получено,sent:отправлено,sum:сумме,sessions:сессиям"><c:set var="sv" value="${fn:substringBefore(s, ':')}"/><option value="${sv}" ${report.sort == sv ? 'selected' : ''}>${fn:substringAfter(s, ':')}</option></c:forEach></select></label>
<button type="submit">Сформировать</button>
</form>
<c:if test="${not empty users}">
<form id="blockform" onsubmit="return wnam.submit(this, 'rep_top_customers/block')">
<table><tr><th></th><th>MAC</th><th>Телефон</th><th>Сессии</th><th>Получено, МБ</th><th>Отправлено, МБ</th><th>Производитель</th><th>Блокировка</th></tr>
<c:forEach var="d" items="${users}"><tr><td><input type="checkbox" name="customers" value="${d.id}"></td><td>${d.mac}</td><td>${d.phone}</td><td>${d.sessions}</td><td>${d.receivedMb}</td><td>${d.sentMb}</td><td>${d.vendor}</td><td>${d.blocked ? 'да' : ''}</td></tr></c:forEach>
</table>
<label>Отмеченных <select name="block"><option value="0">разблокировать</option><option value="1">заблокировать на час</option><option value="24">на сутки</option><option value="-1">навсегда</option></select></label>
<button type="submit">Применить</button>
</form>
</c:if>
<%@ include file="footer.jsp" %>
