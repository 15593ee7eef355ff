package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One location record from an access point: a client MAC seen by probe or association, with the
 * radio details the access point reported.
 */
@Document
public class Tracking extends BaseDocument {

    private static final long serialVersionUID = -3519488211653104227L;

    /**
     * How the client was seen: by an 802.11 probe, associated, or by a command code not known.
     */
    public enum Type {
        PROBE, ASSOCIATED, UNKNOWN
    }

    private String mac; // mac клиента
    private String apmac; // mac точки доступа
    private long timestamp; // время записи
    private Type type;
    private String ip; // ip-адрес из сообщения
    private int rssi; // уровень сигнала, dBm
    private int bandId;
    private int antennaId;
    private int slotId;
    private String ssid;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getApmac() {
        return apmac;
    }

    public void setApmac(String apmac) {
        this.apmac = apmac;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBandId() {
        return bandId;
    }

    public void setBandId(int bandId) {
        this.bandId = bandId;
    }

    public int getAntennaId() {
        return antennaId;
    }

    public void setAntennaId(int antennaId) {
        this.antennaId = antennaId;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
