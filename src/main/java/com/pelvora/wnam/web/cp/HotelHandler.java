/*
 * Contract for hotel-system guest checks: handleRequest returns null on success or an error text,
 * and getAccessMethod names the method served.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;

import javax.servlet.http.HttpServletRequest;

public interface HotelHandler
{
    String handleRequest(HttpServletRequest request, ConnectionInfo ci, AuthParams ap) throws ResponseException;
    AccessMethod getAccessMethod();
}
