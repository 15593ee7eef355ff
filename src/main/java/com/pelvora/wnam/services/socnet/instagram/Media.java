/*
 * Holds the id, type and link of one Instagram media item as read from JSON, ignoring any other
 * keys.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Media from /media/{id} or /media/shortcode/{code}; likes and comments are posted by its id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Media {

    /**
     * Filled from the JSON id key, whichever way the media was looked up.
     */
    private String id;
    /**
     * Raw type text from the API; nothing here checks it against known values.
     */
    private String type;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return "Media{id='" + id + "', type='" + type + "', link='" + link + "'}";
    }
}
