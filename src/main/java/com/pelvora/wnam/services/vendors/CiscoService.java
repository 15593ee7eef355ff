/*
 * Connects a Cisco wireless controller's captive portal to the hotspot. handleAuth turns the
 * controller's redirect query into a CpRequestItem. login(Customer, ...) takes one of two paths:
 * when the connection carries a session id it sends a RADIUS CoA reauthentication to the access
 * server and answers with a redirect, and otherwise it returns a page that posts the credentials
 * to ci.getServer(). stopSession ends a client by sending a RADIUS Disconnect-Request keyed by the
 * audit-session-id.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;
import org.tinyradius.packet.CoaRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@Service
public class CiscoService implements SessionCloseable, LoginService, AuthHandler {
    private Logger log = LoggerFactory.getLogger(CiscoService.class);
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AccessServerManager accessServerManager;
    /**
     * Used here only to log each outgoing CoA or Disconnect packet and each reply.
     */
    @Autowired
    private WnamRadiusService radiusService;

    /**
     * Returns a page whose script submits a hidden form at once, so the browser POSTs the
     * credentials to the action URL; the remaining fields are fixed values sent with them. Every
     * caller-supplied value goes through htmlAttr, so a quote in a password cannot end the
     * single-quoted attribute early.
     */
    public ResponseEntity<byte[]> login(String login, String password, String action, String dst) {

        String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'>"
            + "<meta http-equiv='expires' content='-1'></head><body>\n" +
            "<form name=login action='" + htmlAttr(action) + "' method=post autocomplete=off>"
            + "<input type=hidden name=username value='" + htmlAttr(login) + "'>"
            + "<input type=hidden name=password value='" + htmlAttr(password) + "'>"
            + "<input type=hidden name=redirect_url value='" + htmlAttr(dst) + "'>"
            + "<input type=hidden name=buttonClicked value=4>"
            + "<input type=hidden name=err_flag value=0><input type=hidden name=err_msg value=''>"
            + "<input type=hidden name=network_name value='Guest Network'>"
            + "<input type=hidden name=info_flag value=0><input type=hidden name=info_msg value=''>"
            + "</form>\n"
            + "<script type='text/javascript'><!--\n document.login.submit();\n//--></script>"
            + "</body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // Content-Length must be the UTF-8 byte count, not the string length; for example "é" is
        // one char but two bytes.
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);
        // The log line includes username and dst but leaves out the password.
        log.debug("backToCisco query len=" + data.length
            + ", action='" + action + "', username=" + login
            + ", dst='" + dst + "'");
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Null becomes the literal text "null", the same result plain concatenation gives, so the
     * field is still present in the form.
     */
    private static String htmlAttr(String value) {
        return value == null ? "null" : HtmlUtils.htmlEscape(value);
    }

    @Override
    public int stopSession(AccessServer as, Session s) {
        // Without valid RADIUS settings nothing is sent and 0 reports that the session was not
        // stopped.
        if (!as.isValidRadius()) {
            return 0;
        }
        RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
        CoaRequest cr = new CoaRequest();
        cr.setPacketType(RadiusPacket.DISCONNECT_REQUEST);

        boolean fail = false;

        // For an id containing a dash, only the part before the first dash is sent and its case is
        // kept; for example "0A0B0C0D0000001-17" gives "audit-session-id=0A0B0C0D0000001". An id
        // without a dash is sent whole and uppercased.
        if (s.getId().contains("-")) {
            cr.addAttribute("Cisco-AVPair", "audit-session-id=" + s.getId().substring(0, s.getId().indexOf('-')));
        } else {
            cr.addAttribute("Cisco-AVPair", "audit-session-id=" + s.getId().toUpperCase());
        }
        radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), cr);
        try {
            // Waits 1000 ms per attempt, with 2 retries.
            rc.setSocketTimeout(1000);
            rc.setRetryCount(2);
            RadiusPacket resp = rc.communicate(cr, as.getRadiusParams().getPort());
            // A null reply leaves fail false, so it counts as success; only a Disconnect-NAK or an
            // exception counts as failure.
            if(resp!=null) {
                radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), resp);
                fail = resp.getPacketType() == RadiusPacket.DISCONNECT_NAK;
            }
        } catch (RadiusException | IOException x) {
            fail = true;
        } finally {
            // Closing in finally frees the client's socket whether the exchange worked or threw.
            rc.close();
        }
        return (fail) ? 0 : 1;
    }

    @Override
    public int flushSessions(AccessServer as) {
        return 0;
    }

    /**
     * Asks the controller, through a CoA-Request, to rerun authentication for the client
     * identified by MAC and audit-session-id. On success it answers 302 to ci.getDst(). On a
     * CoA-NAK, a RadiusException or an IOException it returns null, and the public login passes
     * that null straight to its caller.
     */
    private ResponseEntity<byte[]> loginCwa(AccessServer as, ConnectionInfo ci) {

        String ctrl_ip = as.getIpOrRealIp();

        RadiusClient rc = new RadiusClient(ctrl_ip, as.getRadiusParams().getSecret());
        CoaRequest cr = new CoaRequest();
        cr.setPacketType(CoaRequest.COA_REQUEST);

        boolean fail = false;
        String resp = "";

        cr.addAttribute("Calling-Station-Id", ci.getMac());
        cr.addAttribute("Cisco-AVPair", "audit-session-id=" + ci.getSessionId());
        cr.addAttribute("Cisco-AVPair", "subscriber:command=reauthenticate");
        cr.addAttribute("Cisco-AVPair", "subscriber:reauthenticate-type=rerun");
        radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), cr);
        try {
            // The timeout is 250 ms, shorter than the 1000 ms used for disconnects, so the user's
            // HTTP request waits less for the controller.
            rc.setSocketTimeout(250);
            rc.setRetryCount(2);
            RadiusPacket response = rc.communicate(cr, as.getRadiusParams().getPort());
            if(response!=null) {
                radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), response);
                // resp stays "" when there is no reply; it is used only in the log line below.
                resp = response.getPacketTypeName();
                fail = response.getPacketType() == RadiusPacket.COA_NAK;
            }
        } catch (RadiusException | IOException x) {
            fail = true;
        } finally {
            rc.close();
        }
        log.debug("backToCiscoCwa CoA status=" + (!fail) + ", response=" + resp
            + ", MAC=" + ci.getMac() + ", controller IP=" + ctrl_ip + ", dst='" + ci.getDst() + "'");

        if(!fail) {
            HttpHeaders responseHeaders = new HttpHeaders();
            // The redirect has no body, only a Location header pointing at the client's original
            // destination.
            responseHeaders.add("Location", ci.getDst());
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
        return null;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {

        // A session id selects the CWA path. The access server comes from the site, and if the
        // site names none that can be found, from the server whose IP matches ci.getServer().
        // Without a session id the form login is used.
        if (ci.getSessionId()!=null) {
            Site site = siteManager.find(ci.getSite());
            if (site == null) {
                throw new ResponseException("Площадка для " + ci.getServerVendor().name() + " не найдена", ci, false);
            }
            AccessServer as = accessServerManager.find(site.getAccess_server());
            if (as==null) {
                as = accessServerManager.findByIp(ci.getServer()); // fall back to the controller the request came from
            }
            if (as==null) {
                throw new ResponseException("Сервер доступа не задан для площадки", ci, false);
            }
            return loginCwa(as, ci);
        } else {
            // The client MAC serves as username and ci.getServer() as the form action.
            return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst());
        }
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {

        // statusCode 5 from the controller is treated as a failed network authorization and is
        // thrown before any parameter is read.
        if ("5".equals(request.getParameter("statusCode"))) {
            throw new ResponseException("Ошибка авторизации в сети", true);
        }
        CpRequestItem cri = new CpRequestItem();
        // Uppercased when present; a missing client_mac stays null instead of throwing on
        // toUpperCase.
        cri.username = request.getParameter("client_mac")!=null ? request.getParameter("client_mac").toUpperCase() : null;
        cri.vendor = AccessServer.Vendor.CISCO;
        cri.ip = Utils.getIpFromRequest(request);
        cri.server = request.getParameter("switch_url");
        cri.dst = request.getParameter("redirect");
        // The wlan parameter fills both server_identity and ssid.
        cri.server_identity = request.getParameter("wlan");
        cri.ssid = request.getParameter("wlan");
        cri.ap_identity = request.getParameter("ap_mac")!=null ? request.getParameter("ap_mac").toUpperCase() : null;
        // The controller's sessionId parameter is carried in the domain field.
        cri.domain = request.getParameter("sessionId");
        checkReferrer(cri, request);
        // Beyond whatever check() requires, ap_mac must also be present.
        if (!cri.check() || cri.ap_identity == null) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }
        log.debug("CP cisco redirect: client_mac=" + cri.username
            + ", wlan=" + cri.server_identity + ", ip=" + cri.ip + ", dst='" + cri.dst + "', switch_url='" + cri.server + "'");
        return cri;
    }
}
