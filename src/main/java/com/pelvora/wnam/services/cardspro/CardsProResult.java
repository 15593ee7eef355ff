package com.pelvora.wnam.services.cardspro;

/**
 * Outcome of a card lookup: the status and the CardsPro page to send the customer to (with a
 * "$(guid)" marker for the partner). ERROR until a lookup succeeds.
 */
public class CardsProResult {
    private CardsProStatus status = CardsProStatus.ERROR;
    private String reference;

    public CardsProStatus getStatus() {
        return status;
    }

    public void setStatus(CardsProStatus status) {
        this.status = status;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        return "CardsProResult{status=" + status + ", reference='" + reference + "'}";
    }
}
