/*
 * Converts a chilli-style gateway's redirect query into a CpRequestItem: the client MAC, the
 * gateway address as "uamip:uamport", the AP MAC from called, nasid, the challenge and the return
 * URL. getVendor is the only vendor-specific piece, so a subclass that overrides it reuses the
 * same parsing and has its own name in error and log text.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CoovachilliHandler implements AuthHandler {

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
        cri.vendor = getVendor();
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("uamip") + ":" + request.getParameter("uamport");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("called")).toUpperCase();
        cri.server_identity = request.getParameter("nasid");
        // The gateway's CHAP challenge is kept in the domain field.
        cri.domain = request.getParameter("challenge");
        String ref = request.getParameter("userurl");
        // dst defaults to an empty string, so it is never null even when userurl is absent.
        cri.dst = "";
        if (ref != null) {
            cri.dst = ref;
        }
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }
        log.debug("CP " + cri.vendor.name().toLowerCase() + " redirect: cid=" + cri.username + ", ip=" + cri.ip
            + ", ap='" + cri.ap_identity + "', " + cri.vendor.name().toLowerCase() + "=" + cri.server + ", challenge=" + cri.domain);
        return cri;
    }

    /**
     * The vendor recorded on every parsed request and named in its messages; subclasses can
     * override it.
     */
    protected AccessServer.Vendor getVendor() {
        return AccessServer.Vendor.COOVACHILLI;
    }
}
