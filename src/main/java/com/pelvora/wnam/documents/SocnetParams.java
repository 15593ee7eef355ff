/*
 * A serializable holder of one social network's OAuth application settings, read and written
 * through plain accessors without validation. Defaults differ by field: clientId, clientSecret and
 * objectLike start as empty strings, while publicKey, redirectUri, objectRepost and breakTime
 * start as null, so readers must allow for both. enabled starts false, so a new instance is off
 * until set.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * OAuth application settings of one social network (global or per site).
 */
public class SocnetParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled;
    /**
     * Empty rather than null by default, so string operations on it need no null check unless a
     * setter passes null.
     */
    private String clientId = "";
    private String clientSecret = "";
    private String publicKey;
    private String redirectUri;
    private String objectLike = "";
    private String objectRepost;
    /**
     * Boxed so it can stay null when not configured, which is distinct from a value of 0.
     */
    private Integer breakTime;

    public SocnetParams() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getObjectLike() {
        return objectLike;
    }

    public void setObjectLike(String objectLike) {
        this.objectLike = objectLike;
    }

    public String getObjectRepost() {
        return objectRepost;
    }

    public void setObjectRepost(String objectRepost) {
        this.objectRepost = objectRepost;
    }

    public Integer getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(Integer breakTime) {
        this.breakTime = breakTime;
    }
}
