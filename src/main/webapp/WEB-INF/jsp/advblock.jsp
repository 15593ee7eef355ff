<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Рекламные блоки</h1>
<p><a href="advhome">Сводка</a> | <a href="adv_company">Кампании</a> | <a href="advertisers">Рекламодатели</a></p>
<table id="blocks"><thead><tr><th>Id</th><th>Название</th><th>Рекламодатель</th><th>Ссылка</th><th>Файлы</th><th>Кампаний</th></tr></thead><tbody></tbody></table>
<script>
wnam.table('blocks', 'advblock/page', ['id', function (r) { return '<a href="advblockpages?block=' + r.id + '">' + r.name + '</a>'; }, 'user', 'url', 'pages', 'companies']);
</script>
<%@ include file="footer.jsp" %>
