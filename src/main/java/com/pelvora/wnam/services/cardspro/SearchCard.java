/*
 * Request body that pairs the partner part with the customer's UserForm. Both start null and are
 * set through setters before sending.
 */
package com.pelvora.wnam.services.cardspro;

/**
 * Request body of a card search by the customer's phone.
 */
public class SearchCard {
    /**
     * Its request id is created when the PartnerInfo is built, so each new PartnerInfo gives the
     * search a new id.
     */
    private PartnerInfo partnerInfo;
    private UserForm userForm;

    public PartnerInfo getPartnerInfo() {
        return partnerInfo;
    }

    public void setPartnerInfo(PartnerInfo partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public UserForm getUserForm() {
        return userForm;
    }

    public void setUserForm(UserForm userForm) {
        this.userForm = userForm;
    }

    @Override
    public String toString() {
        return "SearchCard{partnerInfo=" + partnerInfo + ", userForm=" + userForm + '}';
    }
}
