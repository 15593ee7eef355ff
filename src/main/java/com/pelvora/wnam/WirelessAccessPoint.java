/*
 * Maps one access point to the Mongo collection "wirelessAccessPoints" as a mutable bean with
 * plain getters and setters and no logic of its own. Nothing here keeps the seen times or the
 * customer counters consistent with each other, so whoever updates a point must set them together.
 * The site text is transient and never saved, so it is null on any point read back from the store
 * until a caller fills it.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.NamedDocument;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * {@link WirelessAccessPoint} is an access point seen in customer requests or imported from a
 * controller, with its customer counters. Disabled points are refused service.
 */
@Document(collection = "wirelessAccessPoints")
public class WirelessAccessPoint extends NamedDocument {
    private static final long serialVersionUID = 1L;

    /**
     * Declares a Mongo index on mac for lookups by address; nothing here makes it unique, so two
     * documents may carry the same MAC.
     */
    @Indexed
    private String mac;
    private String name;
    private String vendor;
    private String model;
    private String place;
    private String accessServer;
    private String siteId;
    /**
     * A primitive boolean, so a point built with the no-argument constructor starts disabled until
     * setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Both seen times start at 0 until set; nothing here checks that lastSeen is not before
     * firstSeen.
     */
    private long firstSeen;
    private long lastSeen;
    /**
     * The active count is not derived from or checked against the total count.
     */
    private int activeCustomers;
    private int totalCustomers;
    /**
     * Display text "id address" of the site, filled for the list only.
     */
    @Transient
    private String site;

    public WirelessAccessPoint() {
        super();
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Overrides the parent's getName so the name it reports is this class's own field, set through
     * setName.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getAccessServer() {
        return accessServer;
    }

    public void setAccessServer(String accessServer) {
        this.accessServer = accessServer;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getActiveCustomers() {
        return activeCustomers;
    }

    public void setActiveCustomers(int activeCustomers) {
        this.activeCustomers = activeCustomers;
    }

    public int getTotalCustomers() {
        return totalCustomers;
    }

    public void setTotalCustomers(int totalCustomers) {
        this.totalCustomers = totalCustomers;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Lists only identity and location fields: the enabled flag, seen times, counters and site
     * text are left out, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "WirelessAccessPoint [mac=" + mac + ", name=" + name + ", vendor=" + vendor + ", model=" + model
                + ", place=" + place + ", accessServer=" + accessServer + ", siteId=" + siteId + "]";
    }
}
