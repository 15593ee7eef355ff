/*
 * Records when the entity named by the document id was last used, and reports that as the number
 * of minutes elapsed.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "siteLastUsed")
public class SiteLastUsed extends BaseDocument
{
    private static final long serialVersionUID = 8115064738517279781L;

    private long lastUsed;

    public SiteLastUsed() {}

    public SiteLastUsed(String id, long lastUsed) {
        super(id);
        this.lastUsed = lastUsed;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Returns -1 when lastUsed was never set (0). Otherwise it returns whole minutes since then,
     * truncated: 150,000 ms ago gives 2.
     */
    public int getLastUsedMin() {
        if( lastUsed == 0 ) return -1;
        return (int) ((System.currentTimeMillis() - lastUsed) / 1000 / 60);
    }

}
