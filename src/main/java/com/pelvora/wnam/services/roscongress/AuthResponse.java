/*
 * Typed JSON-RPC response whose result is a list of RoscongressAuth records. RoscongressService
 * deserializes both the "getlist" and "getbylogin" replies into it.
 */
package com.pelvora.wnam.services.roscongress;

import com.pelvora.wnam.documents.roscongress.RoscongressAuth;
import com.pelvora.wnam.dto.rpc.RpcError;
import com.pelvora.wnam.dto.rpc.RpcResponse;

import java.util.List;

public class AuthResponse extends RpcResponse<List<RoscongressAuth>> {
    public AuthResponse() {
    }

    public AuthResponse(int id, List<RoscongressAuth> result) {
        super(id, result);
    }

    public AuthResponse(int id, RpcError error) {
        super(id, error);
    }
}
