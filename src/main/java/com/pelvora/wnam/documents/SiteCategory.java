package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Named category that sites are tagged with (Site.categories holds the names).
 */
@Document
public class SiteCategory extends BaseDocument {

    private static final long serialVersionUID = 8841160235092471653L;

    private String category; // название категории

    public SiteCategory() {
    }

    public SiteCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
