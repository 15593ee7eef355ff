/*
 * Generic wrapper for Graph API answers. Jackson fills whichever of data, success and error the
 * answer has and leaves the others null, so the kind of answer shows in which field is non-null.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Graph API answer: the payload in data, or success for edge writes, or an error object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookResponse<T> {

    private T data;
    /**
     * Boxed, so an answer without success stays null rather than false.
     */
    private Boolean success;
    /**
     * Raw error object as a map of its JSON fields.
     */
    private Map<String, Object> error;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Map<String, Object> getError() {
        return error;
    }

    public void setError(Map<String, Object> error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "FacebookResponse{data=" + data + ", success=" + success + ", error=" + error + '}';
    }
}
