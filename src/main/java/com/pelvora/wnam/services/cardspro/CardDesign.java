/*
 * JSON bean for a card design's code and name. Fields the answer carries beyond these are ignored
 * on reading.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Design of a card as given in search answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardDesign {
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
        // Null fields appear as 'null' inside the quotes.
        return "CardDesign{code='" + code + "', name='" + name + "'}";
    }
}
