<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<c:set var="title" value="Выгрузка сырых данных"/><c:set var="action" value="rep_rawdata/yandex"/>
<%@ include file="rep_form.jsp" %>
<label>Данные <select name="reptype"><option value="MAC">MAC-адреса</option>
<c:if test="${dataUploadPermission >= 2}"><option value="MACPHONE">MAC и телефоны</option></c:if>
<c:if test="${dataUploadPermission >= 3}"><option value="MACALL">всё о клиентах</option></c:if>
<option value="SESS">сессии</option></select></label>
<label><input type="checkbox" name="numSessions" value="true"> число сессий</label>
<label><input type="checkbox" name="noHeaders" value="true"> без заголовков</label>
<a href="#" onclick="return repExport('rep_rawdata/csv')">Выгрузить CSV</a>
<button type="button" onclick="wnam.submit(document.getElementById('repform'), 'rep_rawdata/yandex')">В Яндекс.Аудиторию</button>
<a href="rep_rawdata/yandex/token">Получить токен Яндекса</a>
</form>
<%@ include file="footer.jsp" %>
