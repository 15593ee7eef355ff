package com.pelvora.wnam.dto.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC error. The message is a text, or a map of texts by language ("ru", "en", "uz") as
 * the Payme merchant API wants it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpcError {
    private int code;
    private Object message;
    private Object data;

    public RpcError() {
    }

    public RpcError(int code, Object message) {
        this.code = code;
        this.message = message;
    }

    public RpcError(int code, Object message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message=" + message + ", data=" + data + '}';
    }
}
