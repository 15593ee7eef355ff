<%@ page pageEncoding="UTF-8" %>
<%-- Helpers of the admin list pages: delete a record, fill a form from a record, tables listed by POST --%>
<script>
var crud = {
    del: function (url) {
        if (!confirm('Удалить?')) { return false; }
        fetch(url, {method: 'DELETE', credentials: 'same-origin'}).then(function (r) {
            return r.text().then(function (t) { if (!r.ok) { alert(t); } else { location.reload(); } });
        });
        return false;
    },
    fill: function (form, obj, prefix) {
        for (var k in obj) {
            var v = obj[k], name = (prefix || '') + k;
            if (v !== null && typeof v === 'object' && !Array.isArray(v)) { crud.fill(form, v, name + '.'); continue; }
            form.querySelectorAll('[name="' + name + '"]').forEach(function (el) {
                if (el.type === 'checkbox') { el.checked = Array.isArray(v) ? v.indexOf(el.value) >= 0 : !!v; }
                else if (el.multiple) { Array.from(el.options).forEach(function (o) { o.selected = (v || []).indexOf(o.value) >= 0; }); }
                else { el.value = v == null ? '' : v; }
            });
        }
        return false;
    },
    edit: function (form, url) {
        wnam.get(url).then(function (o) { form.reset(); crud.fill(form, o); });
        return false;
    },
    ptable: function (id, url, columns) {
        wnam.post(url).then(function (t) {
            var body = document.querySelector('#' + id + ' tbody');
            body.innerHTML = '';
            (JSON.parse(t).data || []).forEach(function (row) {
                var tr = document.createElement('tr');
                columns.forEach(function (c) {
                    var td = document.createElement('td');
                    if (typeof c === 'function') { td.innerHTML = c(row); } else { td.textContent = row[c] == null ? '' : row[c]; }
                    tr.appendChild(td);
                });
                body.appendChild(tr);
            });
        });
    }
};
</script>
