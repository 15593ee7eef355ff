/*
 * Holds one balance of a card as read from JSON by Jackson. Every field is a boxed type or an
 * object, so any value absent from the reply stays null rather than becoming zero or false.
 * CardsProService.existsCards reads statusCode from each balance, comparing it with "ACTIVE", to
 * decide whether a customer holds an active card.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Replies that carry extra properties still deserialize; only names matching the setters below are
 * filled.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class CardBalance {
    // Dates stay as the raw JSON text with no parsing or time-zone handling here, so a caller
    // comparing dates must parse them first.
    private String activatedAt;
    private String expireDate;
    // Mapped through CardDesign's own class; null when the reply omits it.
    private CardDesign design;
    // Amounts and counts are Integer, so a missing value arrives as null, and unboxing it into an
    // int throws NullPointerException.
    private Integer earnedAmount;
    private Integer holdPointsAmount;
    // Three states: true, false, or null when the reply says nothing.
    private Boolean pinExists;
    private Integer pointsAmount;
    private Integer productId;
    private String productCode;
    private String productName;
    private String productType;
    private String productDesignCode;
    private Integer purchaseCount;
    private Integer purchaseAmount;
    // status and statusCode are separate fields. existsCards looks at statusCode alone, so a
    // balance whose statusCode is not exactly "ACTIVE" counts as inactive whatever status says.
    private String status;
    private String statusCode;
    private Integer topUpCount;
    private String descriptionUrl;
    private String kind;
    private LoyaltyLevelDto loyaltyLevel;
    // Null rather than an empty list when the reply has no gifts, so check it before iterating.
    private List<GiftDto> gifts;

    public String getActivatedAt() {
        return activatedAt;
    }

    public void setActivatedAt(String activatedAt) {
        this.activatedAt = activatedAt;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public CardDesign getDesign() {
        return design;
    }

    public void setDesign(CardDesign design) {
        this.design = design;
    }

    public Integer getEarnedAmount() {
        return earnedAmount;
    }

    public void setEarnedAmount(Integer earnedAmount) {
        this.earnedAmount = earnedAmount;
    }

    public Integer getHoldPointsAmount() {
        return holdPointsAmount;
    }

    public void setHoldPointsAmount(Integer holdPointsAmount) {
        this.holdPointsAmount = holdPointsAmount;
    }

    public Boolean getPinExists() {
        return pinExists;
    }

    public void setPinExists(Boolean pinExists) {
        this.pinExists = pinExists;
    }

    public Integer getPointsAmount() {
        return pointsAmount;
    }

    public void setPointsAmount(Integer pointsAmount) {
        this.pointsAmount = pointsAmount;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductDesignCode() {
        return productDesignCode;
    }

    public void setProductDesignCode(String productDesignCode) {
        this.productDesignCode = productDesignCode;
    }

    public Integer getPurchaseCount() {
        return purchaseCount;
    }

    public void setPurchaseCount(Integer purchaseCount) {
        this.purchaseCount = purchaseCount;
    }

    public Integer getPurchaseAmount() {
        return purchaseAmount;
    }

    public void setPurchaseAmount(Integer purchaseAmount) {
        this.purchaseAmount = purchaseAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getTopUpCount() {
        return topUpCount;
    }

    public void setTopUpCount(Integer topUpCount) {
        this.topUpCount = topUpCount;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public LoyaltyLevelDto getLoyaltyLevel() {
        return loyaltyLevel;
    }

    public void setLoyaltyLevel(LoyaltyLevelDto loyaltyLevel) {
        this.loyaltyLevel = loyaltyLevel;
    }

    public List<GiftDto> getGifts() {
        return gifts;
    }

    public void setGifts(List<GiftDto> gifts) {
        this.gifts = gifts;
    }

    // Lists every field, quoting text values and printing the nested design, level and gift list
    // through their own toString; null values print as null.
    @Override
    public String toString() {
        return "CardBalance{" +
                "activatedAt='" + activatedAt + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", design=" + design +
                ", earnedAmount=" + earnedAmount +
                ", holdPointsAmount=" + holdPointsAmount +
                ", pinExists=" + pinExists +
                ", pointsAmount=" + pointsAmount +
                ", productId=" + productId +
                ", productCode='" + productCode + '\'' +
                ", productName='" + productName + '\'' +
                ", productType='" + productType + '\'' +
                ", productDesignCode='" + productDesignCode + '\'' +
                ", purchaseCount=" + purchaseCount +
                ", purchaseAmount=" + purchaseAmount +
                ", status='" + status + '\'' +
                ", statusCode='" + statusCode + '\'' +
                ", topUpCount=" + topUpCount +
                ", descriptionUrl='" + descriptionUrl + '\'' +
                ", kind='" + kind + '\'' +
                ", loyaltyLevel=" + loyaltyLevel +
                ", gifts=" + gifts +
                '}';
    }
}
