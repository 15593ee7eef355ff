/*
 * Carries a message and a link that are written as JSON, leaving out whichever field is still
 * null, so a post with only a link sends no message key.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a post to /{object-id}/feed; FacebookService sets the access token before sending.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PublishPost {

    /**
     * Written under the key access_token rather than the Java field name.
     */
    @JsonProperty("access_token")
    private String accessToken;
    private String message;
    private String link;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
