package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Filter of the logs screen, kept in the settings: regular expressions on MAC, IP and phone, a
 * site id, and whether messages filtered out still go to the log file.
 */
public class LogFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;

    private String mac;

    private String phone;

    private String site;

    private Boolean file;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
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

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Boolean getFile() {
        return file;
    }

    public void setFile(Boolean file) {
        this.file = file;
    }
}
