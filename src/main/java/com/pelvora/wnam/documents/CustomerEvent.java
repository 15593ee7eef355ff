/*
 * Records one customer event in the customerEvent collection, built either in full by the
 * five-argument constructor or field by field through setters. Only time carries an index, so
 * time-range queries can use it, while no index is declared here on mac, phone or site.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A customer event (connection, SMS, login ...) of a MAC at a site, counted by the event reports.
 */
@Document(collection = "customerEvent")
public class CustomerEvent extends BaseDocument {
    private static final long serialVersionUID = 1L;

    private String mac;
    private String phone;
    @Indexed
    private long time;
    private NotificationType type;
    private String site;

    public CustomerEvent() {
    }

    /**
     * Sets every field except the id, which stays null until Spring Data assigns one when the
     * event is first saved.
     */
    public CustomerEvent(String mac, String phone, long time, NotificationType type, String site) {
        this.mac = mac;
        this.phone = phone;
        this.time = time;
        this.type = type;
        this.site = site;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
