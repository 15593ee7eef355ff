/*
 * Maps one counter row of the advHistory MongoDB collection through Spring Data, and every member
 * is a plain getter or setter, so the class does no counting, merging or checking of its own. The
 * site, company and block are held only as string ids, and each setter replaces its count whole.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Shows and clicks of one campaign block on one site over the span begin to end (epoch millis).
 */
@Document(collection = "advHistory")
public class AdvHistoryItem extends BaseDocument {

    private static final long serialVersionUID = 1L;

    /**
     * Both ends of the span are indexed, so rows can be picked by a time range without scanning
     * the whole collection.
     */
    @Indexed
    private long begin;
    @Indexed
    private long end;

    private String siteId;
    private String companyId;
    private String blockId;

    /**
     * The counts are int, so they cannot go above 2,147,483,647.
     */
    private int clickCount;
    private int displayCount;

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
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

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }
}
