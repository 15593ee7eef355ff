/*
 * Holds a timestamp and index that its DateFormatter renders as text. Labels are ordered by
 * timestamp alone, and the index is ignored.
 */
package com.pelvora.wnam.web.reports;

public class DateLabel implements Comparable<DateLabel> {
    private DateFormatter format;
    private long time;
    private int idx;

    DateLabel(DateFormatter format, long time, int idx) {
        this.format = format;
        this.time = time;
        this.idx = idx;
    }

    @Override
    public String toString() {
        return format.format(idx, time);
    }

    @Override
    public int compareTo(DateLabel o) {
        return Long.compare(time, o.time);
    }
}
