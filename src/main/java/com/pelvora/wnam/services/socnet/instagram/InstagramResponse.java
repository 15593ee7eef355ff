/*
 * Wraps an Instagram API v1 answer: Jackson fills meta and a payload of type T, and the caller
 * checks meta before it relies on data. The type parameter lets one envelope class serve payloads
 * of any shape that the caller binds to T.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * API v1 envelope: meta tells the outcome (code 200 on success), data holds the payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramResponse<T> {

    private Meta meta;
    /**
     * Left null when the JSON has no data key.
     */
    private T data;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "InstagramResponse{meta=" + meta + ", data=" + data + '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta {
        /**
         * Zero when the JSON leaves out the code, which is a different value from the 200 of
         * success.
         */
        private int code;
        @JsonProperty("error_type")
        private String errorType;
        @JsonProperty("error_message")
        private String errorMessage;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErrorType() {
            return errorType;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            // Adds the error part only when errorType is set, so a success prints as
            // Meta{code=200}.
            return "Meta{code=" + code + (errorType != null ? ", errorType='" + errorType + "', errorMessage='" + errorMessage + "'" : "") + '}';
        }
    }
}
