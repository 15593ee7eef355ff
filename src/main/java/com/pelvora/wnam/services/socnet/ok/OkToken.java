/*
 * Joins the token answer with the app credentials. Jackson fills the refresh token and the error
 * fields from JSON. The three credential fields are set in code, and because they are marked
 * ignored they never enter or leave JSON.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.services.socnet.Token;

/**
 * Token from token.do. An error answer fills error and error_description instead. The app
 * credentials are copied in by OkService, as every method call is signed with them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OkToken extends Token {
    private static final long serialVersionUID = 1L;

    /**
     * Read from refresh_token; null when the answer carries none.
     */
    @JsonProperty("refresh_token")
    private String refreshToken;
    /**
     * Stays null unless the JSON has an error key, so a non-null value is the sign to test for.
     */
    private String error;
    @JsonProperty("error_description")
    private String errorDescription;

    /**
     * Not part of the answer; the ignore marks on its accessors keep it out of every JSON read or
     * write of the token.
     */
    private String clientId;
    private String clientSecret;
    private String publicKey;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @JsonIgnore
    public String getClientId() {
        return clientId;
    }

    @JsonIgnore
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @JsonIgnore
    public String getClientSecret() {
        return clientSecret;
    }

    @JsonIgnore
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @JsonIgnore
    public String getPublicKey() {
        return publicKey;
    }

    @JsonIgnore
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
