/*
 * Logs clients into a chilli-style gateway and logs them out. login(Customer, ...) looks up the
 * site's access server, CHAP-encodes the captive portal password with the challenge from
 * ci.getDomain() and that server's password, and then builds a page that auto-submits a GET form
 * to the gateway's /logon. stopSession POSTs a JSON logout request to the access server's RCI
 * interface on port 80.
 */
package com.pelvora.wnam.services.vendors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class CoovaChilliService implements SessionCloseable, LoginService {

    private final Logger log = LoggerFactory.getLogger(CoovaChilliService.class);
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AccessServerManager accessServerManager;

    /**
     * The vendor label is used only in the debug log; vendors not listed are logged as "unknown".
     */
    public ResponseEntity<byte[]> login(String login, String enc_password, AccessServer.Vendor server_vendor, String server, String dst) {

        try {
            URLEncoder.encode(dst, "UTF-8");
        } catch (Exception e) {
        }

        String vendor = "unknown";
        if (server_vendor == AccessServer.Vendor.COOVACHILLI) {
            vendor = "CoovaChilli";
        } else if (server_vendor == AccessServer.Vendor.ROTEK) {
            vendor = "Rotek";
        } else if (server_vendor == AccessServer.Vendor.KEENETIC) {
            vendor = "Keenetic";
        }

        String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'>"
            + "<meta http-equiv='expires' content='-1'></head><body>\n" +
            "<form name=login action='http://" + htmlAttr(server)
            + "/logon' method=get autocomplete=off>"
            + "<input type=hidden name=username value='" + htmlAttr(login) + "'>"
            + "<input type=hidden name=password value='" + htmlAttr(enc_password) + "'>"
            + "<input type=hidden name=redir value='" + htmlAttr(dst) + "'>"
            + "</form>\n"
            + "<script type='text/javascript'><!--\n document.login.submit();\n//--></script>"
            + "</body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        // abbreviate caps dst at 32 characters in the log; a longer URL appears as its first 29
        // characters followed by "...".
        log.debug("backTo" + vendor + " login len=" + data.length
            + ", server='" + server + "', username=" + login
            + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * Null becomes the literal text "null" so the field stays in the form.
     */
    private static String htmlAttr(String value) {
        return value == null ? "null" : HtmlUtils.htmlEscape(value);
    }

    @Override
    public int stopSession(AccessServer as, Session s) {

        // try-with-resources closes the client. Any exception, including an HTTP failure or
        // unparsable JSON, is printed and swallowed, so the method returns 0 on every path.
        try (CloseableHttpClient httpclient = Utils.createCloseableHttpClient()) {
            // Always plain http on port 80 of the access server's address, regardless of any
            // RADIUS or other configured port.
            URI loginUri = new URIBuilder().setScheme("http").setHost(as.getIpOrRealIp()).setPort(80).setPath("/rci/interface/Chilli0/chilli/logout").build();
            HttpClientContext context = HttpClientContext.create();

            HttpPost loginPost = new HttpPost(loginUri);
            loginPost.setHeader("Content-Type", "application/json");
            // without a session all clients are logged out
            if (s!=null) {
                // A null session switches the body to {"all":true}; otherwise only the session's
                // MAC is sent, for example {"mac":"AA:BB:CC:DD:EE:FF"}.
                loginPost.setEntity(new StringEntity("{\"mac\":\"" + s.getMac() + "\"}"));
            } else {
                loginPost.setEntity(new StringEntity("{\"all\":true}"));
            }
            try (CloseableHttpResponse responseLogin = httpclient.execute(loginPost, context)) {
                HttpEntity entity = responseLogin.getEntity();
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                ObjectMapper mapper = new ObjectMapper();
                // The reply is parsed as JSON only so it can be logged; a non-JSON reply ends in
                // the catch block.
                JsonNode jo = mapper.readValue(br, JsonNode.class);
                br.close();
                log.debug("keeneticStopSession res=" + jo.toString());
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return 0;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {

        // The challenge carried in domain is required, because CHAP encoding of the password
        // cannot be done without it.
        if (ci.getDomain()==null) {
            throw new ResponseException("Некорректные параметры в запросе (domain)", true);
        }
        Site site = siteManager.find(ci.getSite());
        if (site == null) {
            throw new ResponseException("Площадка для " + ci.getServerVendor().name() + " не найдена", false);
        }
        // The access server may be null here; in that case an empty string is passed in place of
        // its password.
        AccessServer as = accessServerManager.find(site.getAccess_server());

        return login(ci.getMac(), Utils.chapEncodePassword(captivePortalPass, ci.getDomain(), as!=null ? as.getPassword() : ""), ci.getServerVendor(), ci.getServer(), ci.getDst());
    }
}
