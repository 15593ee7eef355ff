package com.pelvora.wnam.services.socnet.esia;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.services.socnet.Token;

import java.io.IOException;
import java.util.Base64;

/**
 * Token from the ESIA token endpoint. The access token is a JWT whose payload names the person
 * (urn:esia:sbj_id), which the /rs/prns requests need.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsiaToken extends Token {
    private static final long serialVersionUID = 1L;

    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("id_token")
    private String idToken;
    private String state;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Person id (oid) from the access token payload, or null when the token is not a JWT or
     * carries no subject.
     */
    @JsonIgnore
    public String getOid() {
        String[] parts = getAccessToken() != null ? getAccessToken().split("\\.") : new String[0];
        if (parts.length < 2) return null;
        try {
            JsonNode payload = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
            JsonNode oid = payload.get("urn:esia:sbj_id");
            return oid != null ? oid.asText() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
