/*
 * Holds one identity document from an ESIA person's document list, as Jackson reads it while
 * skipping unknown fields. The type field carries codes such as the two constants below, and every
 * other value is kept as the text ESIA sends.
 */
package com.pelvora.wnam.services.socnet.esia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Identity document of a person, as listed by /rs/prns/{oid}/docs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsiaDocument {

    /**
     * Document type codes, matched against getType through EsiaDocuments.findByType.
     */
    public static final String RF_PASSPORT = "RF_PASSPORT";
    public static final String FID_DOC = "FID_DOC";

    /**
     * Numeric document id as ESIA lists it.
     */
    private int id;
    private String type;        // Тип документа
    private String vrfStu;      // Статус проверки
    /**
     * Series and number stay separate strings exactly as sent, so leading zeros are kept.
     */
    private String series;
    private String number;
    /**
     * Issue date is kept as received; nothing here parses or checks it.
     */
    private String issueDate;
    private String issueId;     // Код подразделения
    private String issuedBy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVrfStu() {
        return vrfStu;
    }

    public void setVrfStu(String vrfStu) {
        this.vrfStu = vrfStu;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    /**
     * Lists every field, series and number included, so anything that logs a document prints them
     * in full.
     */
    @Override
    public String toString() {
        return "Document {" +
                "id=" + id +
                ", type=" + type +
                ", vrfStu=" + vrfStu +
                ", series=" + series +
                ", number=" + number +
                ", issueDate=" + issueDate +
                ", issueId=" + issueId +
                ", issuedBy=" + issuedBy +
                '}';
    }
}
