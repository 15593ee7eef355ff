package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Event count of one type on one site over a period (five minutes when stored by CounterManager):
 * the total, the largest single-minute value and the average.
 */
@Document
public class Counter extends BaseDocument {

    private static final long serialVersionUID = 5012377215880764215L;

    private CounterType type; // тип события
    private String site; // код сайта
    private String hostId; // ключ раздела
    private long startTime; // начало периода
    private long endTime; // конец периода
    private int total; // всего событий за период
    private int max; // наибольшее значение за минуту
    private float average; // среднее значение

    public Counter() {
    }

    public Counter(String id, CounterType type, String site, String hostId, long startTime, long endTime) {
        setId(id);
        this.type = type;
        this.site = site;
        this.hostId = hostId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public CounterType getType() {
        return type;
    }

    public void setType(CounterType type) {
        this.type = type;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public float getAverage() {
        return average;
    }

    public void setAverage(float average) {
        this.average = average;
    }
}
