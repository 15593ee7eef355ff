// Plain helpers for the admin pages: AJAX posts and tables filled from AjaxData answers
// ({data, recordsTotal, recordsFiltered}).
var wnam = {
    form: function (data) {
        var p = new URLSearchParams();
        for (var k in data) { if (data[k] !== undefined && data[k] !== null) p.append(k, data[k]); }
        return p;
    },
    post: function (url, data) {
        return fetch(url, {method: 'POST', body: wnam.form(data || {}), credentials: 'same-origin'})
            .then(function (r) { return r.text().then(function (t) { if (!r.ok) { throw new Error(t || r.status); } return t; }); });
    },
    get: function (url, data) {
        var q = wnam.form(data || {}).toString();
        return fetch(url + (q ? (url.indexOf('?') < 0 ? '?' : '&') + q : ''), {credentials: 'same-origin'})
            .then(function (r) { return r.json(); });
    },
    // Fills <tbody> of table #id with the rows of an AjaxData answer; columns are field names or
    // functions(row) returning HTML.
    table: function (id, url, columns, params) {
        var data = Object.assign({start: 0, length: 500}, params || {});
        return wnam.get(url, data).then(function (res) {
            var body = document.querySelector('#' + id + ' tbody');
            body.innerHTML = '';
            (res.data || res).forEach(function (row) {
                var tr = document.createElement('tr');
                columns.forEach(function (c) {
                    var td = document.createElement('td');
                    if (typeof c === 'function') { td.innerHTML = c(row); } else { td.textContent = row[c] == null ? '' : row[c]; }
                    tr.appendChild(td);
                });
                body.appendChild(tr);
            });
            return res;
        });
    },
    // Posts a form's fields (the values of a multiple select joined by commas) and reloads, or shows the error text.
    submit: function (form, url) {
        var data = {};
        new FormData(form).forEach(function (v, k) { data[k] = k in data ? data[k] + ',' + v : v; });
        wnam.post(url || form.action, data).then(function () { location.reload(); }, function (e) { alert(e.message); });
        return false;
    }
};
