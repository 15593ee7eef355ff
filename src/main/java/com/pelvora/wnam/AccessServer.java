/*
 * Stores one network access device in the accessServers MongoDB collection, with its address,
 * location, credentials, RADIUS block and feature flags. Most accessors pass values straight
 * through. setIp normalizes the address through Utils, and getName builds a label from ip and
 * place. getRadiusParams and isValidRadius cope with a missing RADIUS block. getIpOrRealIp chooses
 * the address to reach the device by, preferring realIp with any port suffix cut off.
 */
package com.pelvora.wnam;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.utils.Utils;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "accessServers")
public class AccessServer extends NamedDocument {

    private static final long serialVersionUID = 1L;

    /**
     * Nested list of equipment makers; the type field is a plain String, not this enum.
     */
    public enum Vendor {MIKROTIK, CISCO, LINUX, BLUESOCKET, RUCKUS, UNIFI, ZYXEL, ISG, PFSENSE, ARUBA, ALU, HPMSM, TPLINK, COOVACHILLI, CAMBIUM, HUAWEI, ELTEX, ROTEK, WING, KEENETIC, AVAYA, H3C, DCN, FORTIWLC, RUIJIE, JUNIPER, MERAKI, MIST};
    
    private String type;
    private String ip;
    private String realIp;
    private String place; 
    private String login;
    private String password;
    private boolean acct;       // accept account messages
    private boolean swap;
    private boolean getname;
    private boolean netflow;
    private String bclient;
    
    private String devname;
    private String comment;
    
    private boolean enabled;
    
    private RadiusParams radius;
    
    private long lastReachable;
    
    /**
     * Marked transient, so Spring Data neither writes nor reads it; it holds 0 on a loaded object
     * until setLastReachableMin is called.
     */
    @Transient
    private int lastReachableMin;
    
    @Override
    @JsonIgnore
    public String getName() {
        // String concatenation renders a null ip or place as the text null, so a server with an ip
        // and no place yields the ip followed by " null".
        return ip + " " + place;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        // Round-trips the input through Utils.stringToLong and Utils.longToString, so the stored
        // form is whatever longToString produces; any input that converts to 0 is stored as null
        // instead.
        long ip1 = Utils.stringToLong(ip);
        if (ip1 == 0) {this.ip = null;}
        else {this.ip = Utils.longToString(ip1);}
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setAcct(boolean acct) {
        this.acct = acct;
    }

    public boolean isAcct() {
        return acct;
    }

    public void setGetname(boolean getname) {
        this.getname = getname;
    }

    public boolean isGetname() {
        return getname;
    }

    public boolean isNetflow() {
        return netflow;
    }

    public void setNetflow(boolean netflow) {
        this.netflow = netflow;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RadiusParams getRadius() {
        return radius;
    }
    
    public RadiusParams getRadiusParams() {
        // Never returns null: with no stored radius it returns a new RadiusParams that is not
        // assigned to the field, so changes made to that object are not kept on this server.
        if (radius != null) {
            return radius;
        } else {
            return new RadiusParams();
        }
    }

    public void setRadius(RadiusParams radius) {
        this.radius = radius;
    }

    public boolean isValidRadius() {
        // True only when a radius block exists and its secret is non-empty; a null block, a null
        // secret or an empty secret each give false.
        if (radius == null || radius.getSecret() == null) {return false;};
        return radius.getSecret().length() > 0;
    }

    public boolean isSwap() {
        return swap;
    }

    public void setSwap(boolean swap) {
        this.swap = swap;
    }

    public long getLastReachable() {
        return lastReachable;
    }

    public int getLastReachableMin() {
        return lastReachableMin;
    }

    public void setLastReachableMin(int min) {
        lastReachableMin = min;
    }

    public String getRealIp() {
        return realIp;
    }

    public String getIpOrRealIp() {
        
        String ip;
        
        // A non-empty realIp wins over ip, and everything from its first colon on is dropped, so
        // "host:1812" gives "host" while a realIp without a colon is returned whole; a null or
        // empty realIp falls back to ip, which may itself be null.
        if (getRealIp() != null && getRealIp().length() > 0) {
            int j = getRealIp().indexOf(':');
            if (j != -1) {
                ip = getRealIp().substring(0, j);
            } else {
                ip = getRealIp();
            }
        } else {
            ip = getIp();
        }
        
        return ip;
    }
    
    public void setRealIp(String realIp) {
        this.realIp = realIp;
    }

    public String getBclient() {
        return bclient;
    }

    public void setBclient(String bclient) {
        this.bclient = bclient;
    }    
}
