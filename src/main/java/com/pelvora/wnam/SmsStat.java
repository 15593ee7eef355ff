/*
 * Stores one SMS exchange as a MongoDB document: the requester (ip, mac, phone, vendor), the site,
 * the time, the code, and its progress through delivery and confirmation. The delivery,
 * confirmation, vendor and username fields are not set by any constructor and start at null, false
 * or 0 until their setters run. The class declares indexes for lookups by mac with phone, by time
 * and by site.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.documents.SmsDirection;

import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The compound index orders mac before phone, so by MongoDB's prefix rule it also serves queries
 * on mac alone, but not queries on phone alone.
 */
@Document
@CompoundIndexes({@CompoundIndex(name = "mac_phone", def = "{'mac' : 1, 'phone': 1}")
})
public class SmsStat extends BaseDocument {

    private static final long serialVersionUID = -6260400148188137359L;
    private String ip;
    private String phone;
    private String mac;
    private String vendor;
    // Background index builds let other database operations continue while the index is being
    // created.
    @Indexed(background = true)
    private long time;
    @Indexed(background = true)
    private String site;
    // Delivery state: the flag, the delay and the status code all stay false or 0 until a setter
    // records the outcome.
    private boolean delivered;
    private int delivered_delay;
    private int delivered_status;
    // Confirmation state: it stays false with a delay of 0 until setConfirmed and
    // setConfirmed_delay are called.
    private boolean confirmed;
    private int confirmed_delay;
    private String username;
    private String code;
    private AccessMethod method;
    private SmsDirection direction;

    // Leaves every field at its Java default. Being protected, it is reachable only from this
    // package and from subclasses.
    protected SmsStat() {}

    // Sets only the code and leaves everything else unset. SmsRequestItem.DUMMY_ITEM is built this
    // way.
    protected SmsStat(String code) {
        this.code = code;
    }

    // Takes the request identity and context. Vendor, username and all delivery and confirmation
    // fields are left for their setters.
    public SmsStat(String ip, String mac, String phone, long time, String site, String code, AccessMethod method, SmsDirection direction) {
        this.ip = ip;
        this.mac = mac;
        this.phone = phone;
        this.time = time;
        this.site = site;
        this.code = code;
        this.method =  method;
        this.direction = direction;
    }

    public String getIp() {
        return ip;
    }

    // Being protected, ip can be changed after construction only from this package or from
    // subclasses.
    protected void setIp(String ip) {
        this.ip = ip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getTime() {
        return time;
    }

    // time follows the same rule as ip: once built, only code in this package or in subclasses can
    // change it.
    protected void setTime(long time) {
        this.time = time;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public SmsDirection getDirection() {
        return direction;
    }

    public void setDirection(SmsDirection direction) {
        this.direction = direction;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public int getDelivered_delay() {
        return delivered_delay;
    }

    public void setDelivered_delay(int delivered_delay) {
        this.delivered_delay = delivered_delay;
    }

    public int getConfirmed_delay() {
        return confirmed_delay;
    }

    public void setConfirmed_delay(int confirmed_delay) {
        this.confirmed_delay = confirmed_delay;
    }

    public int getDelivered_status() {
        return delivered_status;
    }

    public void setDelivered_status(int delivered_status) {
        this.delivered_status = delivered_status;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public AccessMethod getMethod() {
        return method;
    }

    public void setMethod(AccessMethod method) {
        this.method = method;
    }
}
