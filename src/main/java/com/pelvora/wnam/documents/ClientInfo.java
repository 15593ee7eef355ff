/*
 * Mutable holder for one wireless client: its MAC, the radio MAC, and the access point's MAC,
 * name, model, serial and IP, plus signal strength, band and a cached long. Each field is public
 * and also has a getter and setter.
 */
package com.pelvora.wnam.documents;

public class ClientInfo {
    /**
     * Because the fields are public, callers can write them directly and bypass the setters; both
     * routes change the same state.
     */
    public String mac;
    public String radioMac;
    public String apMac;
    public String apName;
    public String apModel;
    public String apSerial;
    public String apIp;
    /**
     * rssi and band are plain ints, so an unset value reads as 0 rather than null.
     */
    public int rssi;
    public int band;
    /**
     * Stays 0 until set; toString prints it as a raw number.
     */
    public long cached;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRadioMac() {
        return radioMac;
    }

    public void setRadioMac(String radioMac) {
        this.radioMac = radioMac;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public String getApModel() {
        return apModel;
    }

    public void setApModel(String apModel) {
        this.apModel = apModel;
    }

    public String getApSerial() {
        return apSerial;
    }

    public void setApSerial(String apSerial) {
        this.apSerial = apSerial;
    }

    public String getApIp() {
        return apIp;
    }

    public void setApIp(String apIp) {
        this.apIp = apIp;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }


    public long getCached() {
        return cached;
    }

    public void setCached(long cached) {
        this.cached = cached;
    }

    /**
     * Includes every field, including band and cached, which the getters and setters list
     * separately after it.
     */
    @Override
    public String toString() {
        return "ClientInfo [mac=" + mac + ", radioMac=" + radioMac + ", apMac=" + apMac + ", apName=" + apName
                + ", apModel=" + apModel + ", apSerial=" + apSerial + ", apIp=" + apIp + ", rssi=" + rssi + ", band="
                + band + ", cached=" + cached + "]";
    }

    public int getBand() {
        return band;
    }

    public void setBand(int band) {
        this.band = band;
    }

}
