/*
 * JSON bean for a card search answer. Unknown fields are ignored, and every field stays null when
 * the answer lacks it.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer to a card search: the echoed request id, the customer's cards and any error messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardsSearchResponse {
    /**
     * Compare this with the request id generated in PartnerInfo to match the answer to its
     * request.
     */
    private String requestId;
    /**
     * May be null or empty when no card was found, so check both before reading a card.
     */
    private List<CardInfo> userCard;
    /**
     * Null when the answer has no error list.
     */
    private List<String> errorMessages;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<CardInfo> getUserCard() {
        return userCard;
    }

    public void setUserCard(List<CardInfo> userCard) {
        this.userCard = userCard;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public String toString() {
        // The lists print through their own toString.
        return "CardsSearchResponse{requestId='" + requestId + "', userCard=" + userCard + ", errorMessages=" + errorMessages + '}';
    }
}
