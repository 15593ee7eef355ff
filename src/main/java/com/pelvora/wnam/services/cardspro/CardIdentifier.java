/*
 * JSON bean naming a card by barcode, external id or both. NON_NULL leaves a null field out of the
 * written JSON, so a request may carry only the barcode.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Identifies a card by its barcode and/or external id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardIdentifier {
    private String barcode;
    private String externalId;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override
    public String toString() {
        // Intended for logging. A missing field prints as 'null'.
        return "CardIdentifier{barcode='" + barcode + "', externalId='" + externalId + "'}";
    }
}
