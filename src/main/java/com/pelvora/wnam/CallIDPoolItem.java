/*
 * Holds the state of one phone number in a call pool: how many calls were attempted and confirmed
 * for it, which device, site and IP it is bound to, the calling number, and a start timestamp.
 * getTime turns that timestamp into elapsed whole seconds, returned as text. All fields are set
 * through plain setters, and nothing here checks their values.
 */
package com.pelvora.wnam;

import java.io.Serializable;

public class CallIDPoolItem implements Serializable {
    private static final long serialVersionUID = 3748208708872719834L;

    private String phone; // телефон для звонка
    private int attempts; // кол-во попыток звонков
    private int confirms; // кол-во успешных попыток звонков

    private String mac; // mac-адрес привязанного устройтва
    private String site_id; // id точки доступа

    private String ip; // IP
    private String calling_phone; // с какого телефона был звонок

    private long ts; // таймштамп (мс), от которого считается getTime()

    /**
     * Only the phone is set here. mac, site_id, ip and calling_phone stay null and ts stays 0, so
     * getTime returns an empty string until setTs is called.
     */
    public CallIDPoolItem(String phone) {
        this.phone = phone;
        this.attempts = 0;
        this.confirms = 0;
    }

    @Override
    public String toString() {
        return "{ phone=" + getPhone() + ", mac=" + getMac() + ", attempts=" + getAttempts() + ", confirms=" + getConfirms() +
                ", attempts=" + attempts + " }";
    }

    public String getPhone() {
        return phone;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Truncates to whole seconds: with ts set 12,700 ms ago the result is "12". A ts of 0 yields
     * "" instead of a number.
     */
    public String getTime() {
        if (ts == 0) {
            return "";
        }
        return "" + ((System.currentTimeMillis() - ts) / 1000);
    }

    public int getAttempts() {
        return attempts;
    }

    public void incAttempts() {
        attempts++;
    }

    /**
     * Returns the value just stored, unlike setConfirms, which returns nothing.
     */
    public int setAttempts(int value) {
        attempts = value;
        return attempts;
    }

    public int getConfirms() {
        return confirms;
    }

    public void incConfirms() {
        confirms++;
    }

    public void setConfirms(int confirms) {
        this.confirms = confirms;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getCalling_phone() {
        return calling_phone;
    }

    public void setCalling_phone(String calling_phone) {
        this.calling_phone = calling_phone;
    }

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
