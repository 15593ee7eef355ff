/*
 * Fallback AuthHandler that rejects every request with a ResponseException flagged false, whose
 * message reports an unknown access server.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

class FakeHandler implements AuthHandler {
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        throw new ResponseException("Unknown access server", false);
    }
}
