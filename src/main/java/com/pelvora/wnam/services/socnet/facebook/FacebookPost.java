/*
 * Holds one feed post as Jackson reads it, mapping the snake_case JSON names onto camel-case
 * fields and ignoring unknown fields.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Post from a feed; the repost checks compare its link and object_id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookPost {

    private String id;
    private String link;
    /**
     * Id of the object the post shares, if any; it stays null when the answer has no object_id.
     */
    @JsonProperty("object_id")
    private String objectId;
    private String message;
    /**
     * Creation time is kept as raw text; nothing here parses it.
     */
    @JsonProperty("created_time")
    private String createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        // Includes the full message text, so logging a post prints it.
        return "FacebookPost{id='" + id + "', link='" + link + "', objectId='" + objectId + "', message='" + message
                + "', createdTime='" + createdTime + "'}";
    }
}
