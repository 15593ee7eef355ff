/*
 * Handles H3C captive-portal traffic in two steps. handleAuth turns the controller's redirect
 * query into a CpRequestItem. login later uses the connection info to find the site and its access
 * server, and requires that server's type to be "H3C". It then ends any active session for the
 * client MAC and hands the portal login to DCNService, with a redirect delay read from the
 * server's CoA attribute string (3 seconds by default). Both steps throw ResponseException when a
 * lookup or check fails.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class H3CService implements LoginService, AuthHandler {

    private Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private DCNService dcnService;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private SessionManager sessionManager;

    @Override
    public ResponseEntity<byte[]> login(final Customer customer,
                                        final ConnectionInfo ci,
                                        String captivePortalPass) throws ResponseException {
        Site site = siteManager.find(ci.getSite());
        if (site == null)
            throw new ResponseException("Площадка для доступа не найдена", false);

        // The server is matched first by its real IP against ci.getServer(). Only when no server
        // has that real IP does login fall back to the access server configured for the site.
        AccessServer as = accessServerManager.findByRealIp(ci.getServer());
        if (as == null)
            as = accessServerManager.find(site.getAccess_server());
        if (as == null)
            throw new ResponseException("Сервер доступа типа H3C не задан для этой площадки", false);

        // The type is compared exactly, so a server of any other type, or with different letter
        // case, ends in the exception below.
        if (as.getType().equals("H3C")) {

            String coa_attr = as.getRadiusParams().getCoaattr();
            int timeout = 3;
            if (Utils.isData(coa_attr)) {
                final String DLY = "redirect_delay=";
                if (coa_attr.contains(DLY)) {
                    // Takes the digits right after "redirect_delay=" up to the first non-digit.
                    // For example "redirect_delay=5;x" leaves the tail "5;x", which splits into
                    // "5" and gives a 5-second timeout.
                    timeout = Utils.parseInt(coa_attr.substring(coa_attr.indexOf(DLY) + DLY.length()).split("\\D", 2)[0]);
                }
            }

            // An active session for the same MAC is stopped through DCNService before the new
            // login request is sent.
            Session current_sess = sessionManager.findActiveByMac(ci.getMac());
            if (current_sess != null)
                dcnService.stopSession(as, current_sess);

            // A missing access-server password is passed to DCNService as an empty string.
            String portal_password = as.getPassword() == null
                    ? ""
                    : as.getPassword();
            return dcnService.login(
                    ci.getMac(),
                    captivePortalPass,
                    portal_password,
                    ci.getIp(),
                    as.getIp(),
                    ci.getDst(),
                    timeout
            );

        } else {
            throw new ResponseException("Сервер доступа для площадки - не контроллер/точка доступа H3C", false);
        }
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.username = Utils.macAddressNormalize(request.getParameter("usermac")).toUpperCase();
        cri.ip = request.getParameter("userip");
        // The controller can report the client as 127.0.0.1. In that case the address that
        // Utils.getIpFromRequest takes from the HTTP request is used instead.
        if ("127.0.0.1".equals(cri.ip))
            cri.ip = Utils.getIpFromRequest(request);
        cri.vendor = AccessServer.Vendor.H3C;
        cri.server = request.getParameter("nasip");
        // Combines the normalized AP MAC with the SSID in square brackets. server_identity simply
        // repeats the NAS IP.
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apmac")) + " [" + request.getParameter("ssid") + "]";
        cri.server_identity = cri.server;
        cri.ssid = request.getParameter("ssid");
        cri.dst = request.getParameter("userurl");
        // A failed check() aborts with a ResponseException carrying the text requestError builds
        // for the vendor name "H3C".
        if (!cri.check())
            throw new ResponseException(requestError(cri.vendor.name()), true);

        log.debug("CP h3c redirect: mac=" + cri.username + ", ip=" + cri.ip + ", ap=" + cri.ap_identity + ", server=" + cri.server);
        return cri;
    }

}
