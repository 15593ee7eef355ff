/*
 * Completes captive-portal login for two kinds of front end. handleAuth maps the redirect's query
 * parameters into a CpRequestItem. login records the customer's last use, then calls loginWlc when
 * the connection has no domain and loginGate otherwise. loginWlc calls the controller's login URL
 * over HTTPS and redirects the browser only when the answer contains "success". loginGate instead
 * returns an HTML page that posts the credentials from the browser to the gateway's login URL.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

@Service
public class FortiWLCService implements LoginService, AuthHandler {
    private Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private CustomerManager customerManager;

    /**
     * Query values are concatenated into the URL as they are, and the body is read as lines joined
     * without separators. A body containing "success" gives a 302 to the original destination.
     * "failure", any other body or an exception all return null, and only "failure" is logged.
     */
    private ResponseEntity<byte[]> loginWlc(ConnectionInfo ci, String password) {
        log.debug("backToFortiWLC query server='" + ci.getServer() + "', username=" + ci.getMac());

        String url = "https://"
                + ci.getServer() + "/" + ci.getServerIdentity()
                + "?userid=" + ci.getMac()
                + "&station_mac=" + ci.getMac()
                + "&station_ip=" + ci.getIp()
                + "&password=" + password;

        // An empty request is created first so the finally block can release it even if creating
        // the client or the real request throws.
        HttpGet get = new HttpGet();
        String res = "";
        try (CloseableHttpClient client = Utils.createCloseableHttpClient()) {
            get = new HttpGet(url);
            HttpResponse response = client.execute(get);

            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            res = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            get.releaseConnection();
        }

        if (res.contains("success")) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", ci.getDst());
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        } else if (res.contains("failure")) {
            log.debug("backToFortiWLC response: " + res);
        }
        return null;
    }

    /**
     * Every value passes through escape, so a null field appears as the text "null" in the form.
     * The script submits the hidden form on load, posting magic (the domain), username, password
     * and 4Tredir (the destination) to server_identity.
     */
    private ResponseEntity<byte[]> loginGate(ConnectionInfo ci, String password) {
        // Values come from the client request and are escaped before being placed into the page
        String response = "<html><title>WNAM Hotspot login redirect</title><head>"
                + "<meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n"
                + "<form name=login action='" + escape(ci.getServerIdentity()) +
                "' method=post><input type=hidden name=magic value='" + escape(ci.getDomain()) + "'>" +
                "<input type=hidden name=username value='" + escape(ci.getUsername()) + "'><input type=hidden name=password value='" + escape(password) + "'>" +
                "<input type=hidden name=4Tredir value='" + escape(ci.getDst()) + "'></form>\n" +
                "<script type='text/javascript'>document.createElement('form').submit.call(document.login);</script></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // Content-Length is the UTF-8 byte count rather than the character count, so non-ASCII
        // values are counted correctly.
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);

        log.debug("backToFortigate query server='" + ci.getServerIdentity() + "', username=" + ci.getMac());
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    private static String escape(String value) {
        return value == null ? "null" : HtmlUtils.htmlEscape(value);
    }


    /**
     * The last-use time is saved before the front end is contacted, so it is updated even when the
     * login then returns null.
     */
    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
        customer.setLastUseDate(System.currentTimeMillis());
        customerManager.update(customer);
        return StringUtils.isEmpty(ci.getDomain()) ? loginWlc(ci, captivePortalPass) : loginGate(ci, captivePortalPass);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.FORTIWLC;
        cri.username = Utils.macAddressNormalize(request.getParameter("station_mac")).toUpperCase();
        cri.ip = request.getParameter("station_ip");
        cri.server = request.getParameter("server_ip");
        cri.dst = request.getParameter("original_url");
        cri.server_identity = request.getParameter("login_url");
        cri.ssid = request.getParameter("ssid");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ap_mac")).toUpperCase();
        // checkReferrer runs before check(), so any fields it fills are present when the item is
        // validated.
        checkReferrer(cri, request);
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }

        // ssid is appended only when site_id is set, which this method does not do itself.
        log.debug("CP fortiwlc clicked: username=" + cri.username + ", ip=" + cri.ip
                + ", dst='" + cri.dst
                + "', server_address=" + cri.server
                + ", server_name='" + cri.server_identity + "'"
                + (cri.site_id != null ? ", ssid=" + cri.ssid : ""));
        return cri;
    }
}
