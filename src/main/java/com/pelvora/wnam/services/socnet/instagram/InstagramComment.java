/*
 * Holds one media comment as read from Instagram JSON: its id, its text, its author as an embedded
 * InstagramUser and its creation time, with unknown keys skipped.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Comment of a media.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramComment {

    private String id;
    private String text;
    /**
     * The comment author, read from the nested from object with the same mapping as other
     * Instagram users.
     */
    private InstagramUser from;
    /**
     * Kept as the raw string from created_time; nothing here parses it into a date.
     */
    @JsonProperty("created_time")
    private String createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public InstagramUser getFrom() {
        return from;
    }

    public void setFrom(InstagramUser from) {
        this.from = from;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        return "InstagramComment{id='" + id + "', from=" + from + ", text='" + text + "'}";
    }
}
