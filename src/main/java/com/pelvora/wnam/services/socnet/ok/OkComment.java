/*
 * Holds one OK discussion comment as plain strings read from JSON, with the author given by id
 * rather than as a user object; unknown keys are skipped.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One comment of discussions.getComments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OkComment {

    private String id;
    private String text;
    /**
     * Only the author's id, so matching it to an OkUser means comparing it with that user's
     * getUid.
     */
    @JsonProperty("author_id")
    private String authorId;
    /**
     * Kept as the raw text sent by the API, without parsing.
     */
    private String date;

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

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "OkComment{id='" + id + "', authorId='" + authorId + "', date='" + date + "', text='" + text + "'}";
    }
}
