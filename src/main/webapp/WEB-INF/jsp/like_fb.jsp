<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<h1>Отметка «Мне нравится» (FB)</h1>
<c:choose><c:when test="${empty like_url}"><p class="error">Страница для отметки не задана</p></c:when>
<c:otherwise><p><a href="${fn:escapeXml(like_url)}" target="_blank">Открыть страницу и поставить отметку</a></p>
<p><button onclick="check()">Проверить отметку</button> <span id="res"></span></p></c:otherwise></c:choose>
<p>Приложение: ${app_id}</p>
<script>
function check() {
    wnam.get('/wnam/check_like/fb', {token: '${fn:escapeXml(token)}', likeUrl: '${fn:escapeXml(like_url)}'}).then(function (r) {
        document.getElementById('res').textContent = r ? 'Отметка есть' : 'Отметки нет';
        if (r && '${fn:escapeXml(data_ref)}') { location.href = '${fn:escapeXml(data_ref)}'; }
    }, function () { document.getElementById('res').textContent = 'Ошибка проверки'; });
}
</script>
<%@ include file="footer.jsp" %>
