/*
 * Serves HP MSM captive portals in two steps. handleAuth reads the controller's click-through
 * parameters into a CpRequestItem. login answers with an HTML page whose script immediately
 * submits a hidden form to the controller's /goform/HtmlLoginRequest endpoint, sending the client
 * MAC as username and the captive-portal password. handleAuth builds the controller address as
 * identity:port, and login turns it into the form action. Unlike the other vendor handlers, no
 * site or access-server lookup happens here.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class HpService implements LoginService, AuthHandler {
    private static Logger log = LoggerFactory.getLogger(HpService.class);

    /**
     * Builds the self-submitting login page. switch_url is expected as a host with an optional
     * port and no scheme.
     */
    public ResponseEntity<byte[]> login(String username, String password, String switch_url, String dst) {

        String sec = switch_url.contains("8090") ? "s" : "";
        if (switch_url.endsWith(":"))
            switch_url = switch_url.substring(0, switch_url.length() - 1);

        // Values are HTML-escaped because they sit inside single-quoted attributes. A null
        // username, password or dst is concatenated as the literal text null.
        String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'></head><body>\n" +
                "<form name=login action='http" + sec + "://" + HtmlUtils.htmlEscape(switch_url) + "/goform/HtmlLoginRequest' method=post autocomplete=off>" +
                "<input type=hidden name=username value='" + (username == null ? null : HtmlUtils.htmlEscape(username)) + "'>" +
                "<input type=hidden name=password value='" + (password == null ? null : HtmlUtils.htmlEscape(password)) + "'>" +
                "<input type=hidden name=success_url value='" + (dst == null ? null : HtmlUtils.htmlEscape(dst)) + "'>" +
                "<input type=hidden id=access_type name=access_type value=login>" +
                "<input type=hidden name=valid_fields value='access_type username password'/>" +
                "</form>\n" +
                "<script type='text/javascript'><!--\n" +
                " document.login.submit();\n" +
                "//--></script></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // The length comes from the UTF-8 bytes rather than the string, so non-ASCII characters
        // still give a matching Content-Length.
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);

        log.debug("backToHpMsm query len=" + data.length + ", action='" + switch_url + "', username=" + username + ", dst='" +
                dst + "'");

        return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
        // The client MAC serves as the controller username and ci.getServer() as the switch
        // address.
        return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst());
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.HPMSM;
        cri.ip = request.getParameter("ip");
        cri.dst = request.getParameter("url");
        cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
        // server becomes identity:port for use as the form target. server_identity joins identity
        // and SSID with a slash, for example controller1/guest.
        cri.server = request.getParameter("server_identity") + ":" + request.getParameter("port");
        cri.server_identity = request.getParameter("server_identity") + "/" + request.getParameter("ssid");
        cri.ssid = request.getParameter("ssid");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apmac"));

        log.debug("CP hpmsm clicked: username=" + cri.username + ", ip=" + cri.ip + ", server=" + cri.server +
                ", server_identity=" + cri.server_identity + ", apmac=" + cri.ap_identity + ", dst='" + cri.dst + "'");
        return cri;
    }

}
