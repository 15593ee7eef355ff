/*
 * Hands Aruba controller clients through the captive portal and disconnects them afterwards.
 * handleAuth turns the controller's redirect query into a CpRequestItem. login(Customer,
 * ConnectionInfo, String) then passes the connection's MAC, server and destination to the HTML
 * builder, which returns a page that posts the credentials back to the controller. stopSession
 * ends a client by sending a RADIUS Disconnect-Request to the access server. The client MAC is the
 * user name both when logging in and when disconnecting.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
public class ArubaService implements SessionCloseable, LoginService, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(ArubaService.class);

    public ResponseEntity<byte[]> login(String username, String password, String server_address, String dst) {
        String htmlDst = HtmlUtils.htmlEscape(dst);
        String response;
        response = "<html><title>WNAM Hotspot login redirect</title>" +
                "<head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'>"
                + "<meta http-equiv='refresh' content=\"2;URL='" + htmlDst + "'\"></head><body>\n"
                + "<form name=form1 action='http://" + HtmlUtils.htmlEscape(server_address) + "/auth/index.html/u' method=post autocomplete=off>"
                + "<input type=hidden name=user value='" + HtmlUtils.htmlEscape(username)
                + "'><input type=hidden name=password value='" + HtmlUtils.htmlEscape(password) + "'>"
                + "<input type=hidden name=url value='" + htmlDst + "'>"
                + "<input type=hidden name=cmd value=authenticate></form>\n"
                + "<script type='text/javascript'><!--\n document.form1.submit();\n//--></script>" +
                "<table width='100%' style='margin-top: 15%;'>" +
                "<tr><td align='center' valign='middle'><h2>Авторизация прошла успешно. Пожалуйста, подождите...</h2></td></tr>" +
                "</table>" +
                "</body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // Content-Length is the UTF-8 byte count, not the string length, because each Cyrillic
        // character in the success notice takes two bytes.
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        // The password is masked and dst is cut to 32 characters in the log line.
        log.debug("backToAruba login len=" + data.length + ", server='" + server_address + "', user=" + username
                + ", password=***, dst='" + StringUtils.abbreviate(dst, 32) + "'");
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Returns 1 when the NAS accepts the disconnect. It returns 0 when the access server has no
     * valid RADIUS settings, when the reply is a Disconnect-NAK, or when the exchange throws.
     */
    @Override
    public int stopSession(AccessServer as, Session session) {
        if (!as.isValidRadius()) {
            return 0;
        }

        RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
        CoaRequest cr = new CoaRequest();
        cr.setPacketType(RadiusPacket.DISCONNECT_REQUEST);

        boolean fail = false;
        cr.addAttribute("Calling-Station-Id", session.getMac());
        cr.addAttribute("User-Name", session.getMac());
        cr.addAttribute("NAS-IP-Address", as.getIp());
        try {
            // A one-second socket timeout with a retry count of 2 limits how long a disconnect can
            // block the caller.
            rc.setSocketTimeout(1000);
            rc.setRetryCount(2);
            // Any reply type other than DISCONNECT_NAK, including an ACK, counts as success.
            fail = rc.communicate(cr, as.getRadiusParams().getPort()).getPacketType() == RadiusPacket.DISCONNECT_NAK;
        } catch (RadiusException | IOException x) {
            fail = true;
        } finally {
            // Closing in finally releases the client socket on the success path and on the
            // exception path alike.
            rc.close();
        }

        return fail ? 0 : 1;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
        return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst());
    }

    /**
     * The mac parameter is required and is upper-cased. The controller address comes from UIP,
     * falling back to switchip. essid fills both server_identity and ssid.
     */
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();

        cri.username = request.getParameter("mac");
        if (cri.username == null) {
            throw new ResponseException("Ошибка обработки запроса, абонент не задан", true);
        }
        cri.username = cri.username.toUpperCase();
        cri.vendor = AccessServer.Vendor.ARUBA;
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("UIP");
        if (cri.server == null) {
            cri.server = request.getParameter("switchip");
        }
        cri.dst = request.getParameter("url");
        cri.server_identity = request.getParameter("essid");
        cri.ssid = request.getParameter("essid");
        // A non-empty apname takes priority. Its "%3A" becomes ':' and its spaces become '_', so
        // "lobby ap%3A1" becomes "LOBBY_AP:1". Otherwise apmac is required and only gets the colon
        // replacement and upper-casing.
        if (!StringUtils.isEmpty(request.getParameter("apname"))) {
            cri.ap_identity = request.getParameter("apname").replaceAll("%3A", ":").replaceAll(" ", "_").toUpperCase();
        } else {
            String apmac = request.getParameter("apmac");
            if (apmac == null) {
                throw new ResponseException("Ошибка обработки запроса, точка доступа не задана", true);
            }
            cri.ap_identity = apmac.replaceAll("%3A", ":").toUpperCase();
        }
        log.debug("CP aruba redirect: mac=" + cri.username + ", controller=" + cri.server + ", ip=" + cri.ip + ", ssid='"
                + cri.server_identity + "', ap=" + cri.ap_identity + ", dst='" + cri.dst + "'");
        return cri;
    }
}
