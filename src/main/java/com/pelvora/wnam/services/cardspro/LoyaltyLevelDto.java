/*
 * JSON bean for a card balance's loyalty level code and name. Unknown fields are ignored on
 * reading.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Loyalty level of a card balance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoyaltyLevelDto {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Null fields print as 'null'.
        return "LoyaltyLevelDto{code='" + code + "', name='" + name + "'}";
    }
}
