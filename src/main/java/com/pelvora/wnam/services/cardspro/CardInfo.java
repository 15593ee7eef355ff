/*
 * Describes one card returned by a search, grouping its balances, barcode, design and owner as
 * mapped by Jackson. Unknown JSON properties are ignored and absent ones stay null. existsCards
 * flattens the balances of all cards to judge whether a customer holds an active one.
 */
package com.pelvora.wnam.services.cardspro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
public class CardInfo {
    private String additionalInfo;
    // Null or empty when the card has no balances. existsCards skips such cards, so a card without
    // balances never moves its result off NOTFOUND.
    private List<CardBalance> balances;
    private String barcode;
    private CardDesign cardDesign;
    private String externalId;
    private String cardName;
    // The same UserForm type that requests send, so both directions share one mapping.
    private UserForm user;
    private String osmiLink;


    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public List<CardBalance> getBalances() {
        return balances;
    }

    public void setBalances(List<CardBalance> balances) {
        this.balances = balances;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public CardDesign getCardDesign() {
        return cardDesign;
    }

    public void setCardDesign(CardDesign cardDesign) {
        this.cardDesign = cardDesign;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public UserForm getUser() {
        return user;
    }

    public void setUser(UserForm user) {
        this.user = user;
    }

    public String getOsmiLink() {
        return osmiLink;
    }

    public void setOsmiLink(String osmiLink) {
        this.osmiLink = osmiLink;
    }

    // Prints each balance through CardBalance.toString and the nested objects through their own.
    @Override
    public String toString() {
        return "CardInfo{" +
                "additionalInfo='" + additionalInfo + '\'' +
                ", balances=" + balances +
                ", barcode='" + barcode + '\'' +
                ", cardDesign=" + cardDesign +
                ", externalId='" + externalId + '\'' +
                ", cardName='" + cardName + '\'' +
                ", user=" + user +
                ", osmiLink='" + osmiLink + '\'' +
                '}';
    }
}
