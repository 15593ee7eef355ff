package com.pelvora.wnam;

import java.io.Serializable;

/**
 * DHCP lease of a client: ip, mac and the client id (hostname) it sent. Kept in a Hazelcast map,
 * so it is Serializable. t_activated is the epoch millis when access was opened, 0 before.
 */
public class DhcpEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;
    private String mac;
    private String clientId;
    private long t_activated;
    public String phone;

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

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getT_activated() {
        return t_activated;
    }

    public void setT_activated(long t_activated) {
        this.t_activated = t_activated;
    }
}
