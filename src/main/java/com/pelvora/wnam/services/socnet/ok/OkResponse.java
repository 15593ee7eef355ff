/*
 * Base shape for OK API replies: error fields bound from their snake_case JSON names plus an
 * anchor, extended by the typed replies in OkService, whose toString output includes getErrorStr.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OkResponse {
    /**
     * Stays zero when no error_code arrives, since an int field defaults to 0; OkService treats
     * only positive values as failure.
     */
    private int errorCode;
    private String errorMsg;
    private String errorData;
    private String errorField;
    private String anchor;

    @JsonProperty("error_code")
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @JsonProperty("error_msg")
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @JsonProperty("error_data")
    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    @JsonProperty("error_field")
    public String getErrorField() {
        return errorField;
    }

    public void setErrorField(String errorField) {
        this.errorField = errorField;
    }

    /**
     * Without a JsonProperty annotation this binds to the JSON name anchor.
     */
    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Returns an empty string when errorCode is 0, so subclass toString output carries error
     * details only for failed replies; e.g. code 100 with message m gives ", Error {errorCode=100,
     * errorMsg='m', ...}".
     */
    public String getErrorStr() {
        if (errorCode == 0) {
            return "";
        }
        return ", Error {" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", errorData='" + errorData + '\'' +
                ", errorField='" + errorField + '\'' +
                '}';
    }

}
