/*
 * Handles captive-portal login for access points that exchange data with the portal through HTTP
 * headers. handleAuth reads the client, NAS and AP details from X-Eltex-CP request headers into a
 * CpRequestItem. login(Customer, ...) looks up the connection's site, fetches its limit parameters
 * and passes them to login(ConnectionInfo, ...). That method answers with a 302 to the original
 * URL, carrying the credentials, the authorization flag and the per-session limits as response
 * headers.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class EltexService implements LoginService, AuthHandler {
    private final Logger log = LoggerFactory.getLogger(EltexService.class);
    @Autowired
    private SiteManager siteManager;

    /**
     * A limit that is zero or whose check flag is off produces no header. Session length is
     * multiplied by 60 (30 becomes 1800), and volume limit by 1048576 (100 becomes 104857600). The
     * state begin date is the current time in whole seconds since the epoch.
     */
    public ResponseEntity<byte[]> login(ConnectionInfo ci, String password, LimitParams lp) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", ci.getDst());
        responseHeaders.add("X-Eltex-CP-Username", ci.getMac());
        responseHeaders.add("X-Eltex-CP-Password", password);
        responseHeaders.add("X-Eltex-CP-Authorized", "true");
        responseHeaders.add("X-Eltex-CP-Eltex-User-State", "1");
        responseHeaders.add("X-Eltex-CP-Eltex-State-Begin-Date", Long.toString(System.currentTimeMillis() / 1000L));
        responseHeaders.add("X-Eltex-CP-State-Count", "1");
        responseHeaders.add("X-Eltex-CP-Eltex-Start-Session-Before-Redirect-1", "true");

        // Сессия
        if (lp.isCheckSessLength() && lp.getSessLength() != 0)
            responseHeaders.add("X-Eltex-CP-Eltex-State-Session-Timeout-1", (lp.getSessLength() * 60) + "");

        // Лимит трафика
        if (lp.isCheckVolumeLimit() && lp.getVolumeLimit() != 0)
            responseHeaders.add("X-Eltex-CP-Eltex-State-Traffic-Limit-1", (lp.getVolumeLimit() * 1024 * 1024L) + "");

        // Лимит скорости
        if (lp.isCheckSpeedLimit()) {
            // Each direction is checked on its own, so a zero in one direction does not stop the
            // other from being limited. For example, a receive limit of 512 becomes 524288 in the
            // down header.
            if (lp.getSpeedLimitRx() != 0)
                responseHeaders.add("X-Eltex-CP-Eltex-State-Bandwidth-Max-Down-1", ((1024L) * lp.getSpeedLimitRx()) + "");
            if (lp.getSpeedLimitTx() != 0)
                responseHeaders.add("X-Eltex-CP-Eltex-State-Bandwidth-Max-Up-1", ((1024L) * lp.getSpeedLimitTx()) + "");
        }

        responseHeaders.add("X-Eltex-CP-Eltex-State-On-1", "true");

        log.debug("backToEltex login server='" + ci.getServer() + "', user=" + ci.getUsername() + ", dst='" + StringUtils.abbreviate(ci.getDst(), 32) + "'");
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * Throws when the connection's site is unknown. No access server is looked up on this path.
     */
    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        Site site = siteManager.find(ci.getSite());
        if (site == null)
            throw new ResponseException("Площадка для точки доступа Eltex не определена", false);
        LimitParams lp = siteManager.getLimitParams(site);
        return login(ci, captivePortalPass, lp);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.ELTEX;
        // StringUtils.upperCase returns null for a missing MAC header instead of throwing.
        cri.username = StringUtils.upperCase(request.getHeader("X-Eltex-CP-Client-MAC"));
        cri.ip = request.getHeader("X-Eltex-CP-Client-IP");
        cri.server = request.getHeader("X-Eltex-NAS-IP");
        cri.server_identity = request.getHeader("X-Eltex-CP-Name");
        String apMac = request.getHeader("X-Eltex-CP-AP-MAC");
        // Joins the AP MAC and SSID for display, for example "AA:BB:CC:DD:EE:FF [Guest]". Without
        // the AP MAC header, ap_identity stays null.
        cri.ap_identity = apMac == null ? null : apMac.toUpperCase() + " [" + request.getHeader("X-Eltex-CP-SSID") + "]";
        cri.ssid = request.getHeader("X-Eltex-CP-SSID");
        cri.dst = request.getHeader("X-Eltex-CP-Origin-URL");
        cri.domain = request.getHeader("X-Eltex-CP-Domain");
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }

        log.debug("CP eltex clicked: username=" + cri.username + ", ip=" + cri.ip + ", server=" + cri.server
                + ", server_identity=" + cri.server_identity + ", apmac=" + cri.ap_identity + ", dst='" + cri.dst + "'");
        return cri;
    }
}
