/*
 * A JSON-RPC response bean for Jackson; null fields are left out of the output, so a response
 * built with a result has no "error" key and one built with an error has no "result" key. Unknown
 * properties are skipped when reading.
 */
package com.pelvora.wnam.dto.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC response carrying either a result or an error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpcResponse<T> {
    private String jsonrpc = "2.0";
    private Integer id;
    private T result;
    private RpcError error;

    public RpcResponse() {
    }

    /**
     * Passing a null result here yields JSON with neither result nor error, since both are null.
     */
    public RpcResponse(int id, T result) {
        this.id = id;
        this.result = result;
    }

    public RpcResponse(int id, RpcError error) {
        this.id = id;
        this.error = error;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public RpcError getError() {
        return error;
    }

    public void setError(RpcError error) {
        this.error = error;
    }
}
