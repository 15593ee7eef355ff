/*
 * Maps one discussion entry from OK API JSON, reading object_id and object_type into Java fields
 * and turning the type text into the DiscussionType enum; other keys are ignored.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of discussions.getList; its id and type address the likes and comments calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discussion {

    @JsonProperty("object_id")
    private String objectId;
    /**
     * Bound to DiscussionType instead of a plain string, so callers get a typed value to pass on.
     */
    @JsonProperty("object_type")
    private DiscussionType objectType;
    /**
     * A display title only; it is not part of the id and type pair.
     */
    private String title;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public DiscussionType getObjectType() {
        return objectType;
    }

    public void setObjectType(DiscussionType objectType) {
        this.objectType = objectType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Discussion{objectId='" + objectId + "', objectType=" + objectType + ", title='" + title + "'}";
    }
}
