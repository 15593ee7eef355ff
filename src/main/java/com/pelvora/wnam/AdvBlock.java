package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Advertising block of an advertiser (user): its pages (AdvBlockPage ids, in display order) and
 * the url the client goes to after the ad.
 */
@Document(collection = "advBlock")
public class AdvBlock extends BaseDocument {

    private static final long serialVersionUID = 1L;

    private String name;
    private String user;
    private String url;
    private List<String> pages = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = pages;
    }
}
