/*
 * Handles the RUCKUS captive portal flow. handleAuth maps the controller's redirect parameters
 * into a CpRequestItem, optionally enforcing a source-IP check configured in init. login then
 * authorizes the client. When the redirect named a controller whose access server has a password,
 * login sends a JSON Login command to /portalintf through sendRuckusNBICommand and redirects the
 * browser to its original URL; otherwise it returns a page that auto-posts the credentials to the
 * controller on port 9997. stopSession sends a Disconnect command over the same channel.
 * strictIpMacCheck is read once after injection and shared by all requests.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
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
public class RuckusService implements SessionCloseable, LoginService, AuthHandler {

    private static Logger log = LoggerFactory.getLogger(RuckusService.class);

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private SmsQCache smsCache;

    @Autowired
    private AppParameterManager environment;

    /**
     * Set once in init from the strict_ip_mac_check parameter; when true, handleAuth ties the
     * request to the client's actual source IP.
     */
    private boolean strictIpMacCheck;
    @PostConstruct
    void init() {
        // parseBoolean yields true only for "true" in any letter case, and an absent parameter
        // falls back to "false". This runs after injection, so environment is already set.
        this.strictIpMacCheck = Boolean.parseBoolean(environment.getProperty("strict_ip_mac_check", "false"));
    }

    /**
     * Uses the NBI JSON channel only when the redirect carried a controller address (domain) and
     * the access server has a password; otherwise it falls back to a browser-side form post. On
     * the NBI path, a reply containing Login succeeded, or an empty reply, becomes a 302 to the
     * client's original URL. Any other reply returns null.
     */
    public static ResponseEntity<byte[]> login(final ConnectionInfo ci, final String password, final AccessServer as){
        if (ci.getDomain() != null && as != null && as.getPassword() != null) {
            log.debug("backToRuckusSZ NBI query server='" + as.getIpOrRealIp() +
                    "', username=" + ci.getMac() + ", nbi_pass=***");
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"Vendor\":\"").append("ruckus").append("\",");
            // The request authenticates with the access server's login and password. The client is
            // logged in with its MAC as username and with the portal password.
            sb.append("\"RequestUsername\":\"").append(as.getLogin()).append("\",");
            sb.append("\"RequestPassword\":\"").append(as.getPassword()).append("\",");
            sb.append("\"APIVersion\":\"").append("1.0").append("\",");
            sb.append("\"RequestCategory\":\"").append("UserOnlineControl").append("\",");
            sb.append("\"RequestType\":\"").append("Login").append("\",");
            sb.append("\"UE-IP\":\"").append(ci.getIp()).append("\",");
            sb.append("\"UE-MAC\":\"").append(ci.getMac()).append("\",");
            sb.append("\"UE-Proxy\":\"").append("0").append("\",");
            sb.append("\"UE-Username\":\"").append(ci.getMac()).append("\",");
            sb.append("\"UE-Password\":\"").append(password).append("\"");
            sb.append("}");
            // Both passwords are masked by replacing their exact JSON fragments, so the logged
            // request shows *** instead.
            log.debug("backToRuckusSZ request: '" + sb.toString()
                    .replace("\"RequestPassword\":\"" + as.getPassword() + "\"", "\"RequestPassword\":\"***\"")
                    .replace("\"UE-Password\":\"" + password + "\"", "\"UE-Password\":\"***\"") + "'");
            // sendRuckusNBICommand returns "{ NBI error }" on failure, so result is never null
            // here, and that placeholder falls through to the null branch.
            String result = sendRuckusNBICommand(sb.toString(), as, as.getIp());
            log.debug("backToRuckusSZ response: '" + result + "'");
            if (result.contains("Login succeeded") || result.length() == 0) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.add("Location", ci.getDst());
                return new ResponseEntity<byte[]>(null, responseHeaders, HttpStatus.FOUND);
            } else {
                if (result.contains("Internal server error")) {
                    return null;
                } else {
                    return null;
                }
            }
        } else {
            String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                    "<meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'>" +
                    "<style type='text/css'>" +
                    "body {color: #737373; font-size: 12px; font-family: verdana;" +"}" +
                    "</style>" +
                    "</head><body>" +
                    "\n<form name=login action='http://" + escapeHtml(ci.getServer()) + ":9997/login' method=post autocomplete=off>" +
                    "<input type=hidden name=username value=" + ci.getMac() + ">" +
                    "<input type=hidden name=password value='" + escapeHtml(password) + "'>" +
                    "<input type=hidden name=url value='" + escapeHtml(ci.getDst()) + "'>" +
                    "</form>\n" +
                    "<script type='text/javascript'><!--\n" +
                    " document.login.submit();\n" +
                    "//--></script>" +
                    "<table width='100%' style='margin-top: 15%;'><tr><td align='center' valign='middle'><h2>Авторизация прошла успешно. Пожалуйста, подождите...</h2></td></tr></table>" +
                    "</body></html>";


            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(new MediaType("text", "html"));
            final byte[] data = response.getBytes(Charset.forName("UTF-8"));
            responseHeaders.setContentLength(data.length);
            log.debug("backToRuckus query len=" + data.length + ", server='" + ci.getServer() +
                    "', username=" + ci.getMac() + ", password=***, dst='" + ci.getDst() + "'");
            return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
        }
    }

    // Escapes a value placed into an HTML attribute; null stays null
    private static String escapeHtml(String value) {
        return value != null ? HtmlUtils.htmlEscape(value) : null;
    }

    private static String sendRuckusNBICommand(final String jsonCmd, final AccessServer as, final String ci_server) {
        String result = "{ NBI error }";
        String secure = "s";
        String server;
        if (as.getRealIp() != null && as.getRealIp().length() != 0) {
            server = as.getRealIp();
        }
        else {
            server = ci_server;
        }
        if (!server.contains(":"))
            server += ":9443";
        // The check looks only at the ending, so a port such as 19443 also selects https.
        if (!server.endsWith("9443")) {
            secure = "";
        }
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try{
            String url = "http" + secure + "://" + server + "/portalintf";

            client = Utils.createCloseableHttpClient();

            HttpUriRequest req = new HttpPost(url);
            StringEntity sentity = new StringEntity(jsonCmd, ContentType.APPLICATION_JSON);
            req.setHeader("Accept", "application/json");
            req.setHeader("Content-type", "application/json; charset=UTF-8");
            sentity.setContentEncoding("UTF-8");
            ((HttpPost) req).setEntity(sentity);
            response = client.execute(req);
            HttpEntity entity = response.getEntity();
            BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
            StringBuilder sb2 = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb2.append(line);
            }
            result = sb2.toString();
            br.close();
            EntityUtils.consume(entity);
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The response and the client are closed on every path, and closeQuietly only logs
            // close errors.
            closeQuietly(response);
            closeQuietly(client);
        }
        return result;
    }

    /**
     * Closes c when it is non-null; an IOException is logged at debug level and never rethrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                log.debug("close failed: " + e.getMessage());
            }
        }
    }

    @Override
    public int stopSession(AccessServer as, final Session s) {
        // Without an access server password, no NBI call is made and 0 is returned.
        if (StringUtils.isEmpty(as.getPassword()))
            return 0;
        log.debug("stopSession Ruckus NBI username=" + s.getMac() +
                ", nbi_pass=***");
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"Vendor\":\"").append("ruckus").append("\",");
        sb.append("\"RequestUsername\":\"").append(as.getLogin()).append("\",");
        sb.append("\"RequestPassword\":\"").append(as.getPassword()).append("\",");
        sb.append("\"APIVersion\":\"").append("1.0").append("\",");
        sb.append("\"RequestCategory\":\"").append("UserOnlineControl").append("\",");
        sb.append("\"RequestType\":\"").append("Disconnect").append("\",");
        sb.append("\"UE-IP\":\"").append(s.getIp()).append("\",");
        sb.append("\"UE-MAC\":\"").append(s.getMac()).append("\"");
        sb.append("}");
        String result = sendRuckusNBICommand(sb.toString(), as, as.getIp());
        log.debug("stopSession response: '" + result + "'");
        // Returns 1 only when the reply reports OK. It accepts either a ReplyMessage: "OK"
        // fragment or a JSON ReplyMessage field set to OK, with any spacing around the colon. The
        // error placeholder and any other reply give 0.
        if (result.contains("ReplyMessage: \"OK\"") || result.matches("(?s).*\"ReplyMessage\"\\s*:\\s*\"OK\".*")) {
            return 1;
        }
        return 0;
    }

    @Override
    public ResponseEntity<byte[]> login(final Customer customer, final ConnectionInfo ci, final String captivePortalPass) throws ResponseException {
        AccessServer as = null;
        // The controller address from the redirect selects the access server. Without that
        // address, as stays null and the static login takes the form-post path.
        if (ci.getDomain() != null) {
            as = accessServerManager.findByIp(ci.getDomain());
            // A redirect naming an unknown controller is rejected before the customer record is
            // touched.
            if (as == null)
                throw new ResponseException("Сервер доступа не задан для площадки", false);
            // The customer's last-use time is stored only when a controller address was given and
            // its access server exists.
            customer.setLastUseDate(System.currentTimeMillis());
            customerManager.update(customer);
        }
        return login(ci, captivePortalPass, as);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        // The client MAC from client_mac is normalized and uppercased for the username, while the
        // AP MAC from mac is normalized without changing its case.
        cri.username = Utils.macAddressNormalize(request.getParameter("client_mac")).toUpperCase();
        cri.vendor = AccessServer.Vendor.RUCKUS;
        cri.ip = request.getParameter("uip");
        cri.server = request.getParameter("sip");
        cri.dst = request.getParameter("url");
        // The ssid parameter fills both the server identity and the SSID.
        cri.server_identity = request.getParameter("ssid");
        cri.ssid = request.getParameter("ssid");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("mac"));
        cri.site_id = request.getParameter("lid");
        // nbiIP becomes the domain that later selects the access server and the NBI login path.
        cri.domain = request.getParameter("nbiIP");
        if (strictIpMacCheck) {
            String x_ip = Utils.getIpFromRequest(request);
            // The request's source IP must equal the uip parameter; otherwise the request is
            // rejected.
            if (!x_ip.equals(cri.ip)) {
                throw new ResponseException("Неверные параметры запроса", false);
            }
            // A pending SMS request for this IP replaces the username with the MAC stored in that
            // request.
            SmsRequestItem i = smsCache.findByIp(x_ip);
            if (i != null) {
                cri.username = i.getMac();
            }
            // A recent active session on the same IP means the client is already authorized, so a
            // second login is refused.
            Session s = sessionManager.findActiveRecentByIp(x_ip);
            if (s != null) {
                throw new ResponseException("Попытка авторизации для уже авторизованного абонента", true);
            }
        }
        // check() runs after the strict checks. Its error names the vendor and the client IP,
        // falling back to the request's source IP when uip is missing.
        if (!cri.check())
            throw new ResponseException(requestErrorIp(cri.vendor.name(), cri.ip != null ? cri.ip : Utils.getIpFromRequest(request)),
                    true);
        // The log names the NBI address as the controller when present, and otherwise the sip
        // server.
        log.debug("CP ruckus redirect: client_mac=" + cri.username +
                ", wlan=" + cri.server_identity +
                ", ip=" + cri.ip +
                ", dst='" + cri.dst + "', controller='" + (cri.domain == null ? cri.server : cri.domain) + (cri.site_id != null ? "', location=" + cri.site_id : "'"));
        return cri;
    }

}
