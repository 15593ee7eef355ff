/*
 * Graph API node with an id, a name and a link, read by Jackson, which ignores any other fields.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A node that carries a link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookLinkObject extends FacebookObject {
    private static final long serialVersionUID = 1L;

    /**
     * The link is stored as given; nothing here checks or normalises it.
     */
    private String link;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return "FacebookLinkObject{id='" + getId() + "', name='" + getName() + "', link='" + link + "'}";
    }
}
