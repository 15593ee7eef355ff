/*
 * Parses a gateway's redirect parameters into a CpRequestItem: client MAC and IP, the bssid as
 * server, the post URL as server_identity and the magic token as domain. The item is tagged with
 * the FORTIWLC vendor, filled further by checkReferrer, then validated, with errors reported under
 * the name "fortigate".
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class FortigateHandler implements AuthHandler {
    private Logger log = LoggerFactory.getLogger(FortigateHandler.class);

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.FORTIWLC;
        cri.username = Utils.macAddressNormalize(request.getParameter("usermac")).toUpperCase();
        cri.ip = request.getParameter("userip");
        cri.server = request.getParameter("bssid");
        cri.server_identity = request.getParameter("post");
        cri.ssid = request.getParameter("ssid");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apmac")).toUpperCase();
        // If this item reaches FortiWLCService.login, the non-empty domain selects loginGate,
        // which posts back to server_identity with magic set to this value.
        cri.domain = request.getParameter("magic");
        checkReferrer(cri, request);
        if (!cri.check()) {
            throw new ResponseException(requestError("fortigate"), true);
        }

        log.debug("CP fortigate clicked: username=" + cri.username + ", ip=" + cri.ip
                + ", server_identity=" + cri.server_identity + ", ssid=" + cri.ssid);
        return cri;
    }
}
