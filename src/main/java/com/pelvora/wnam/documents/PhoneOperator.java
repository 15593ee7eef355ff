package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Mobile operator of a region (country), referenced by phone number ranges.
 */
@Document(collection = "phoneOperator")
public class PhoneOperator extends BaseDocument {
    private static final long serialVersionUID = 1L;

    private String name;
    private String region;

    public PhoneOperator() {
    }

    public PhoneOperator(String name, String region) {
        this.name = name;
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Display form "name region"; an operator known only by country gives the region alone.
     */
    @Override
    public String toString() {
        return name == null || name.isEmpty() ? region : name + " " + region;
    }
}
