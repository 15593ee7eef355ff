package com.pelvora.wnam.services.socnet.ya;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.services.socnet.Token;

import java.util.Date;

/**
 * Yandex OAuth token. It is kept with the web interface user for the Audience export, so it
 * carries its expiry date and refresh token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YaToken extends Token {
    private static final long serialVersionUID = 1L;

    @JsonProperty("refresh_token")
    private String refreshToken;

    private Date expiresAt;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }
}
