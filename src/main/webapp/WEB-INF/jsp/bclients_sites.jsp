<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Inner page of the business clients screen (bclients_inner/sites): the sites of the client
     ${bclient}, shown in the screen's frame. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><link rel="stylesheet" href="/css/wnam.css"><script src="/js/wnam.js"></script></head>
<body>
<h2>Площадки клиента</h2>
<p>Следующий номер площадки: ${nextnumber}</p>
<table id="sites"><thead><tr><th>Номер</th><th>Адрес</th><th>Включена</th><th>Использована, мин назад</th></tr></thead><tbody></tbody></table>
<script>
wnam.table('sites', '../sites/page', ['id', 'address', 'enabled', 'lastUsedMin'], {bclient: '${fn:escapeXml(bclient)}'});
</script>
</body></html>
