/*
 * Records one advertising event in the advHistoryLog MongoDB collection: the client and
 * access-point MAC strings, the site, company and block ids, and whether the event was a click.
 * The timestamp ts is set when the object is built and has only a getter, while every other field
 * can be changed after construction. toString lists all seven fields.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "advHistoryLog")
public class AdvHistoryLog extends BaseDocument {

    private static final long serialVersionUID = -18132135234414L;
    
    /**
     * Set from System.currentTimeMillis() at construction, so it holds epoch milliseconds, and
     * indexed so records can be filtered or sorted by time.
     */
    @Indexed
    private long ts = System.currentTimeMillis();
    
    private String mac;
    private String apmac;
    
    private String siteId;
    private String companyId;
    private String blockId;
    
    private boolean clicked;
    
    /**
     * The only constructor; it takes every field except ts and stores null or blank values exactly
     * as given.
     */
    public AdvHistoryLog(String mac, String apmac, String siteId, String companyId, String blockId, boolean clicked) {
        this.mac = mac;
        this.apmac = apmac;
        this.siteId = siteId;
        this.companyId = companyId;
        this.blockId = blockId;
        this.clicked = clicked;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean isClicked) {
        this.clicked = isClicked;
    }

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

    @Override
    public String toString() {
        return "AdvHistoryLog [ts=" + ts + ", mac=" + mac + ", apmac=" + apmac + ", siteId=" + siteId
                + ", companyId=" + companyId + ", blockId=" + blockId + ", clicked=" + clicked + "]";
    }

    public long getTs() {
        return ts;
    }
}
