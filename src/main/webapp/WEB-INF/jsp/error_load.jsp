<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>WNAM: ошибка загрузки</title><link rel="stylesheet" href="/css/wnam.css"></head>
<body><main>
<h1>WNAM не смог загрузиться</h1>
<p>Нет соединения с базой данных. Проверьте, что служба mongod запущена, и повторите проверку.</p>
<p><button onclick="check()">Проверить соединение</button> <span id="res"></span></p>
<script>
function check() {
    fetch('/wnam/err/check_connection', {method: 'POST', credentials: 'same-origin'}).then(function (r) { return r.text(); })
        .then(function (t) { document.getElementById('res').textContent = t === 'ok' ? 'Соединение восстановлено' : 'Нет соединения'; if (t === 'ok') { location.href = '/wnam/home'; } });
}
</script>
</main></body></html>
