/*
 * Carries one page of table rows plus its record counts. Every constructor ends in the
 * three-argument one, which copies the rows into a new list and sets both counts to the given
 * total.
 */
package com.pelvora.wnam.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * JSON answer of the admin tables' AJAX calls (DataTables server-side format): the rows and the
 * total number of records.
 */
public class AjaxData<T> {

    private List<T> data;

    private long recordsTotal;

    private long recordsFiltered;

    public AjaxData() {
        this(new ArrayList<>());
    }

    public AjaxData(Collection<T> data) {
        // The row count becomes the total, so three rows give recordsTotal 3 and recordsFiltered
        // 3, and an empty collection gives 0 for both.
        this(data, data.size());
    }

    public AjaxData(Collection<T> data, long total) {
        // The copy keeps later changes to the caller's collection out of this answer, while
        // setData keeps the very list it is given.
        this.data = new ArrayList<>(data);
        this.recordsTotal = total;
        // The filtered count starts equal to the total until setRecordsFiltered changes it.
        this.recordsFiltered = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public long getRecordsTotal() {
        return recordsTotal;
    }

    public void setRecordsTotal(long recordsTotal) {
        this.recordsTotal = recordsTotal;
    }

    public long getRecordsFiltered() {
        return recordsFiltered;
    }

    public void setRecordsFiltered(long recordsFiltered) {
        this.recordsFiltered = recordsFiltered;
    }
}
