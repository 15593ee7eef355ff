package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Time span in epoch milliseconds, both ends inclusive; an advertising campaign's schedule is a
 * list of them.
 */
public class Period implements Serializable {

    private static final long serialVersionUID = 2917702315583062840L;

    private long startTime; // начало
    private long endTime; // окончание

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
