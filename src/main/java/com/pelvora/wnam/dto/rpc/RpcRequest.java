/*
 * A JSON-RPC request bean read and written by Jackson, which skips unknown properties on input.
 * jsonrpc starts as "2.0" and changes only through its setter or input that carries the key.
 */
package com.pelvora.wnam.dto.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A JSON-RPC request: {"jsonrpc": "2.0", "id": 1, "method": "...", "params": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpcRequest {
    private String jsonrpc = "2.0";
    private Long id;
    private String method;
    private Map<String, Object> params;

    public RpcRequest() {
    }

    /**
     * Takes a primitive id, so a request built here always has one, while a parsed request without
     * an id leaves it null.
     */
    public RpcRequest(long id, String method, Map<String, Object> params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
