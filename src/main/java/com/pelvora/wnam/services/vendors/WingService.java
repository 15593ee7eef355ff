/*
 * Handles the captive-portal flow for WiNG access points. handleAuth turns the AP's redirect query
 * into a CpRequestItem, and login checks the site before answering with a page that posts the
 * credentials to the controller. stopSession ends a client session with a RADIUS disconnect
 * request, while flushSessions does nothing.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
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
public class WingService implements SessionCloseable, LoginService, AuthHandler {

    private Logger log = LoggerFactory.getLogger(WingService.class);

    @Autowired
    private SiteManager siteManager;

    /**
     * Every inserted value passes through escape, and the form posts to port 880 of the server
     * identity. The script calls the prototype submit taken from a fresh form on document.login,
     * because the hidden input named submit shadows document.login.submit and a direct call would
     * fail.
     */
    public ResponseEntity<byte[]> login(ConnectionInfo ci, String password) {
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n" +
                "<form name=login action='http://" + escape(ci.getServerIdentity()) + ":880/cgi-bin/hslogin.cgi' method=post>" +
                "<input type=hidden name=f_user value='" + escape(ci.getUsername()) +
                "'><input type=hidden name=f_pass value='" + escape(password) + "'>" +
                "<input type=hidden name=f_hs_server value='" + escape(ci.getServerIdentity()) + "'>" +
                "<input type=hidden name=f_Qv value='" + escape(ci.getDomain()) + "'>" +
                "<input type=hidden name=submit value='Sign In'></form>\n" +
                "<script type='text/javascript'>document.createElement('form').submit.call(document.login);</script></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // Content-Length must be the UTF-8 byte count, not the character count; a Cyrillic letter,
        // for example, is one char but two bytes.
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);

        log.debug("backToWing login len=" + data.length +
                ", server='" + ci.getServerIdentity() +
                "', username=" + ci.getUsername()
        );
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * String.valueOf turns a null value into the text "null", so htmlEscape never receives null
     * and a missing field appears as null in the page.
     */
    private static String escape(String value) {
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }

    @Override
    public int stopSession(AccessServer as, Session s) {
        RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
        CoaRequest cr = new CoaRequest();
        // 40 is the RADIUS Disconnect-Request code, so the device answers with Disconnect-ACK or
        // Disconnect-NAK.
        cr.setPacketType(40);
        boolean fail = false;
        // The station id uses hyphens while User-Name keeps the colons, e.g. aa:bb:cc:dd:ee:ff is
        // sent as aa-bb-cc-dd-ee-ff.
        cr.addAttribute("Calling-Station-Id", s.getMac().replace(':', '-'));
        cr.addAttribute("User-Name", s.getMac());
        // The session id is cut at its last hyphen, e.g. "5A1B-0007-3" becomes "5A1B-0007". The id
        // must contain a hyphen, otherwise substring throws before anything is sent.
        cr.addAttribute("Acct-Session-Id", s.getId().substring(0, s.getId().lastIndexOf('-')));

        rc.setRetryCount(2);
        try {
            rc.setSocketTimeout(1000);
            rc.setRetryCount(2);
            // Only an explicit NAK counts as failure, and any other reply counts as success; each
            // attempt waits up to 1000 ms, and timeouts or socket errors also count as failure.
            fail = rc.communicate(cr, as.getRadiusParams().getPort()).getPacketType() == RadiusPacket.DISCONNECT_NAK;
        } catch (RadiusException | IOException x) {
            fail = true;
        } finally {
            rc.close();
        }
        return fail ? 0 : 1;
    }

    @Override
    public int flushSessions(AccessServer as) {
        return 0;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        // The customer argument is unused; the only check is that the site named in the connection
        // info exists.
        Site site = siteManager.find(ci.getSite());
        if(site == null) {
            throw new ResponseException("Площадка для точки доступа Motorola/Zebra не определена", false);
        }
        return login(ci, captivePortalPass);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.WING;
        // The client MAC is normalised and upper-cased, and the AP identity is the AP's normalised
        // MAC followed by its name in brackets, e.g. the MAC then " [lobby-1]".
        cri.username = Utils.macAddressNormalize(request.getParameter("username")).toUpperCase();
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("site");
        cri.server_identity = request.getParameter("hs_server");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ap_mac")).toUpperCase() +
                " [" + request.getParameter("ap_name") + "]";
        String ref = request.getHeader("Referer");
        if (ref != null) {
            cri.dst = ref;
        } else {
            cri.dst = "";
        }
        // Qv is kept as the domain, and login sends the connection's domain back to the controller
        // as f_Qv.
        cri.domain = request.getParameter("Qv");

        if (cri.check() && cri.ap_identity != null) {
            log.debug("CP WiNG clicked: username=" + cri.username +
                    ", ip=" + cri.ip + ", server=" + cri.server +
                    ", server_identity=" + cri.server_identity +
                    ", ap=" + cri.ap_identity +
                    ", dst='" + cri.dst + "'");
            return cri;
        }
        throw new ResponseException(requestError(cri.vendor.name()), true);
    }
}
