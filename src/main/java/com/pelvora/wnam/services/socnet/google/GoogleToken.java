package com.pelvora.wnam.services.socnet.google;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvora.wnam.services.socnet.Token;

/**
 * Token from the Google token endpoint. GoogleService keeps the auth code on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleToken extends Token {
    private static final long serialVersionUID = 1L;

    private String code;

    @JsonIgnore
    public String getCode() {
        return code;
    }

    @JsonIgnore
    public void setCode(String code) {
        this.code = code;
    }
}
