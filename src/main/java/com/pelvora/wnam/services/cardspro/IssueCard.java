/*
 * Request body for issuing a card, serialized by Jackson. NON_NULL leaves out every null field, so
 * an object built with the three-argument constructor sends only partnerInfo, user, productCode
 * and offline until a setter adds more. CardsProService.issueCard builds it this way and
 * afterwards reads getPartnerInfo().getRequestId() to match the reply.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude (JsonInclude.Include.NON_NULL)
public class IssueCard {
    private PartnerInfo partnerInfo;
    private UserForm user;
    // In issueCard this comes from configuration, falling back to a built-in default.
    private String productCode;
    // These optional fields stay null unless set and are then omitted from the JSON rather than
    // sent as null.
    private Integer identCode;
    private String designCode;
    private String originalBarcode;
    private CardIdentifier originalCardIdentifier;
    private String issueCardBarcode;
    private CardIdentifier issueCardIdentifier;
    private Boolean offline;
    private String additionalInfo;

    // offline starts as true. Passing false to setOffline sends it explicitly, while null drops it
    // from the JSON.
    public IssueCard(PartnerInfo partnerInfo, UserForm user, String productCode) {
        this.partnerInfo = partnerInfo;
        this.user = user;
        this.productCode = productCode;

        this.offline = true;
    }

    // issueCard reads the request id from this object after posting, so it must be the same
    // instance that was sent.
    public PartnerInfo getPartnerInfo() {
        return partnerInfo;
    }

    public void setPartnerInfo(PartnerInfo partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public UserForm getUser() {
        return user;
    }

    public void setUser(UserForm user) {
        this.user = user;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public Integer getIdentCode() {
        return identCode;
    }

    public void setIdentCode(Integer identCode) {
        this.identCode = identCode;
    }

    public String getDesignCode() {
        return designCode;
    }

    public void setDesignCode(String designCode) {
        this.designCode = designCode;
    }

    public String getOriginalBarcode() {
        return originalBarcode;
    }

    public void setOriginalBarcode(String originalBarcode) {
        this.originalBarcode = originalBarcode;
    }

    public CardIdentifier getOriginalCardIdentifier() {
        return originalCardIdentifier;
    }

    public void setOriginalCardIdentifier(CardIdentifier originalCardIdentifier) {
        this.originalCardIdentifier = originalCardIdentifier;
    }

    public String getIssueCardBarcode() {
        return issueCardBarcode;
    }

    public void setIssueCardBarcode(String issueCardBarcode) {
        this.issueCardBarcode = issueCardBarcode;
    }

    public CardIdentifier getIssueCardIdentifier() {
        return issueCardIdentifier;
    }

    public void setIssueCardIdentifier(CardIdentifier issueCardIdentifier) {
        this.issueCardIdentifier = issueCardIdentifier;
    }

    public Boolean getOffline() {
        return offline;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    // Unlike the JSON body, this prints every field, nulls included, with nested objects through
    // their own toString.
    @Override
    public String toString() {
        return "IssueCard{" +
                "partnerInfo=" + partnerInfo +
                ", user=" + user +
                ", productCode='" + productCode + '\'' +
                ", identCode=" + identCode +
                ", designCode='" + designCode + '\'' +
                ", originalBarcode='" + originalBarcode + '\'' +
                ", originalCardIdentifier=" + originalCardIdentifier +
                ", issueCardBarcode='" + issueCardBarcode + '\'' +
                ", issueCardIdentifier=" + issueCardIdentifier +
                ", offline=" + offline +
                ", additionalInfo='" + additionalInfo + '\'' +
                '}';
    }
}
