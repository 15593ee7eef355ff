package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Ad unit (a place on the portal pages where ads are shown). AdStat buckets refer to it by key.
 */
@Document(collection = "adUnit")
public class AdUnit extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
