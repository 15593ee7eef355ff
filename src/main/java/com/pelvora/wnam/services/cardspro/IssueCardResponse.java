/*
 * JSON bean for a card issue answer. Unknown fields are ignored, and absent fields stay null.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer to a card issue: the echoed request id, the new card's identifier and any error messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueCardResponse {
    /**
     * Should equal the request id that PartnerInfo generated for the issue request.
     */
    private String requestId;
    /**
     * Null when no card was issued, for example when errorMessages is filled instead.
     */
    private CardIdentifier cardIdentifier;
    private List<String> errorMessages;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public CardIdentifier getCardIdentifier() {
        return cardIdentifier;
    }

    public void setCardIdentifier(CardIdentifier cardIdentifier) {
        this.cardIdentifier = cardIdentifier;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString.
        return "IssueCardResponse{requestId='" + requestId + "', cardIdentifier=" + cardIdentifier + ", errorMessages=" + errorMessages + '}';
    }
}
