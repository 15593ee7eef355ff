package com.pelvora.wnam.services.socnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * OAuth access token as the networks return it. The site id is set by the service, so the token
 * can find its site's parameters later. Serializable: it is kept in the session and in Hazelcast.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * Lifetime as the provider sends it in expires_in.
     */
    @JsonProperty("expires_in")
    private int expires;

    private String site;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    @Override
    public String toString() {
        // the access token itself is kept out of the logs
        return getClass().getSimpleName() + "{accessToken=" + (accessToken != null ? "***" : null)
                + ", expires=" + expires + ", site=" + site + '}';
    }
}
