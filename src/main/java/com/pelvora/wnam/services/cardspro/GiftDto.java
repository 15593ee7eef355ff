/*
 * JSON bean for one gift's code and name on a card balance. Unknown fields are ignored on reading.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A gift on a card balance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftDto {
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
        return "GiftDto{code='" + code + "', name='" + name + "'}";
    }
}
