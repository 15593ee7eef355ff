<%@ page pageEncoding="UTF-8" %><%@ include file="header.jsp" %>
<h1><c:choose><c:when test="${color == 'black'}">Чёрный список</c:when><c:otherwise>Белый список</c:otherwise></c:choose></h1>
<c:choose>
<c:when test="${not empty confirmMessage}">
<p>${fn:escapeXml(confirmMessage)}</p>
<form method="post" action="/wnam/customers_list/confirm">
<button name="confirm" value="true">Применить</button> <button name="confirm" value="false">Отменить</button>
</form>
</c:when>
<c:otherwise>
<p>Файл: первая строка заголовок, далее строки «MAC;телефон;имя» (или «логин;пароль;имя» для белого списка).</p>
<form method="post" action="/wnam/customers_list/add" enctype="multipart/form-data">
<input type="hidden" name="color" value="${fn:escapeXml(color)}">
<p><label>Файл <input type="file" name="file"></label></p>
<p><label><input type="radio" name="listType" value="incremental" checked> Добавить к списку</label>
<label><input type="radio" name="listType" value="full"> Заменить список</label></p>
<c:if test="${color != 'black'}"><p><label>Блокировать через, ч <input name="block_when"></label> <label><input type="checkbox" name="noad" value="true"> Без рекламы</label></p></c:if>
<p><button type="submit">Загрузить</button> <a href="/wnam/customers_bwl">Назад</a></p>
</form>
</c:otherwise>
</c:choose>
<%@ include file="footer.jsp" %>
