/*
 * Stores a view and click tally in the adstats MongoDB collection: each record pairs an adSite and
 * adUnit with viewed and clicked counts for the span from begin to end, and all fields are plain
 * get/set with no validation.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "adstats")
public class AdStat extends BaseDocument {

    private static final long serialVersionUID = 1L;
    
    /**
     * begin and end are each indexed, so queries can filter or sort on either bound without
     * scanning the whole collection.
     */
    @Indexed
    private long begin;
    @Indexed
    private long end;
    
    private String adSite;
    private String adUnit;
    private long viewed;
    private long clicked;
        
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
    public String getAdSite() {
        return adSite;
    }
    public void setAdSite(String adSite) {
        this.adSite = adSite;
    }
    public String getAdUnit() {
        return adUnit;
    }
    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }
    public long getViewed() {
        return viewed;
    }
    public void setViewed(long viewed) {
        this.viewed = viewed;
    }
    public long getClicked() {
        return clicked;
    }
    public void setClicked(long clicked) {
        this.clicked = clicked;
    }
    
}
