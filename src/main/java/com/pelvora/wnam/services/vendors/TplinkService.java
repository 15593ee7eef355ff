/*
 * Handles TP-Link captive-portal logins in three forms, chosen from the redirect parameters.
 * handleAuth detects an EAP redirect by cid, a CAP redirect by staMac and an Omada redirect by
 * clientMac. It fills a CpRequestItem with the matching fields and falls back to the Referer for
 * the destination. login then picks the flow: with domain and server identity 2 set, it returns a
 * page that posts credentials to the Omada controller. With a server value parsing to 0, it
 * registers the client through ControllerApiService and returns a redirect page; otherwise it
 * returns a page that calls the CAP controller's portal on port 8080. The generated pages escape
 * each inserted value with html() or js() to suit where it sits.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.ControllerApiService;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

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
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

@Service
public class TplinkService implements LoginService, AuthHandler {

    private Logger log = LoggerFactory.getLogger(TplinkService.class);

    /**
     * String.valueOf turns null into the text "null", so the escaper never receives null; the
     * result is meant for HTML text or attribute values.
     */
    private static String html(String s) {
        return HtmlUtils.htmlEscape(String.valueOf(s));
    }

    /**
     * Same null handling, escaping for use inside a quoted JavaScript string literal.
     */
    private static String js(String s) {
        return JavaScriptUtils.javaScriptEscape(String.valueOf(s));
    }

    /**
     * Hands the client to the controller API with a description of the form
     * "apMac[serverIdentity2] ssid" and the given session timeout. When no countdown form is set,
     * it returns a preloader page whose meta refresh sends the browser to dst after two seconds.
     * With a countdown form set, it returns null.
     */
    private ResponseEntity<byte[]> loginCiEap(ConnectionInfo ci, AccessServer as, int session_timeout) {
        controllerApiService.submit(true, ci, as, ci.getApMac() + "[" + ci.getServerIdentity2() + "] " + ci.getSsid(), session_timeout);
        String finalform = ci.getFormCountdown();
        if (StringUtils.isEmpty(finalform)) {
            String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'><link href='/css/sms.css' rel='stylesheet'><meta http-equiv='refresh' content=\"2;URL='" + html(ci.getDst()) + "'\"></head><body style='background-color: #eee;'><div><img style='position: absolute; width: 100px; height: 100px; left: 50%; top: 50%; margin-left: -50px; margin-top: -50px;' src='/images/large-circle-preloader2.gif'/></div></body></html>";
            byte[] data = response.getBytes(Charset.forName("UTF-8"));
            final HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(new MediaType("text", "html"));
            responseHeaders.setContentLength(data.length);
            return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
        }
        return null;
    }

    private ResponseEntity<byte[]> loginCiCap(ConnectionInfo ci, String password, AccessServer as) {
        // ap_identity holds "MAC IP" joined by a space, so ap[0] is the AP MAC and ap[1] its IP; a
        // value without a space throws ArrayIndexOutOfBoundsException.
        String[] ap = ci.getApMac().split(" ");
        // The browser itself calls the controller: run_cp sends the credentials by GET to port
        // 8080 /portal/auth. process_cp strips the opening script tag and the last 9 characters
        // (the length of "</script>"), and on "AUTH SUCCESS" goes to dst. Otherwise it evaluates
        // the returned script, which must define wportalPara. Element 13 equal to 1 triggers a
        // refresh with the session id from element 14, 9 goes to dst, and anything else goes to
        // the relative page "overlimit".
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'>" +
                "<script src='/js/jquery-1.11.2.min.js' type='text/javascript'></script>" +
                "</head><body>\n" +
                "<script type='text/javascript'>" +
                "function run_cp(){ $.get('http://" + js(as.getIpOrRealIp()) + ":8080/portal/auth', { username: '" + js(ci.getMac()) + "', password: '" + js(password) + "', authtype: '5',  Submit: 'Logon',  pagetype: '5',   vlan: '" + js(ci.getServer()) + "',  wserv_id: '" + js(ci.getDomain()) + "', staMac:'" + js(ci.getMac().toLowerCase()) + "', staIp:'" + js(ci.getIp()) + "', apMac:'" + js(ap[0].toLowerCase()) + "', apIp:'" + js(ap[1]) + "'}).done(function(x){process_cp(x)}); }" +
                "function process_cp(data){ data = data.replace('<script type=\"text/javascript\">',''); data = data.substring(0,data.length-9);  if (data.indexOf('AUTH SUCCESS')!=-1) document.location.href='" + js(ci.getDst()) + "'; else eval(data);  if (wportalPara[13]==1) refresh_cp(wportalPara[14]); else if (wportalPara[13]==9) document.location.href='" + js(ci.getDst()) + "'; else document.location.href='overlimit'; }" +
                "function refresh_cp(session_id){$.get('http://" + js(as.getIpOrRealIp()) + ":8080/portal/auth', {'refresh':'true','authtype':'5','session_id':session_id, pagetype: '5', vlan: '" + js(ci.getServer()) + "', wserv_id: '" + js(ci.getDomain()) + "', staMac:'" + js(ci.getMac().toLowerCase()) + "', staIp:'" + js(ci.getIp()) + "', apMac:'" + js(ap[0].toLowerCase()) + "', apIp:'" + js(ap[1]) + "'}).done(function(x){process_cp(x)}); }" +
                "run_cp(); </script></body></html>";
        final HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);
        log.debug("backToTpLink CAP login len=" + data.length + ", server='" + as.getIpOrRealIp() + "', username=" + ci.getMac());
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    private ResponseEntity<byte[]> loginCiOmada(ConnectionInfo ci, String password, AccessServer as) {
        // The browser posts JSON, labelled text/plain, to ci.getServer() on port
        // ci.getServerIdentity2() at /portal/radius/auth. A reply whose errorCode is 0 sends it to
        // dst, and any other code shows the response in the errorHint div.
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'>" +
                "<script src='/js/jquery-1.11.2.min.js' type='text/javascript'></script>" +
                "</head><body><div id=\"errorHint\" style=\"color:red\"></div>\n" +
                "<script type='text/javascript'>" +
                "function run_cp(){ $.ajax({url:'http://" + js(ci.getServer()) + ":" + js(ci.getServerIdentity2()) + "/portal/radius/auth', type: 'POST', contentType: 'text/plain;charset=utf-8', dataType: 'json', data: JSON.stringify({" +
                "\"username\":\"" + js(ci.getMac()) + "\", \"password\":\"" + js(password) + "\", \"clientMac\":\"" + js(ci.getMac()) + "\", \"clientIp\":\"" + js(ci.getIp()) + "\", \"apMac\":\"" + js(ci.getApMac()) + "\", \"gatewayMac\":\"\", \"authType\":2, \"ssidName\":\"" + js(ci.getSsid()) + "\", \"scheme\":\"http\", \"vid\":\"\", \"radioId\":\"" + js(ci.getDomain()) + "\", \"originUrl\":\"" + js(ci.getDst()) + "\"" +
                "})}).done(function(x,y,z){process_cp(x,y,z)}); }\n" +
                "function process_cp(data,textStatus,jqXHR){ var code = JSON.parse(jqXHR.responseText).errorCode;  if (code==0) { document.location.href='" + js(ci.getDst()) + "'} else { document.getElementById(\"errorHint\").innerHTML = data; } } \n" +
                "run_cp(); </script><div id=\"errorHint\" style=\"color:red\"></div></body></html>";
        final HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setAccessControlAllowOrigin("*");
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);
        log.debug("backToTpLink OMADA login len=" + data.length + ", server='" + as.getIp() + "', username=" + ci.getMac());
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    private ResponseEntity<byte[]> loginCiOmadaDirectPost(ConnectionInfo ci, String password, AccessServer as) {
        // Carries the same fields as the AJAX variant, except that no password is included, in a
        // form that submits itself on load. The browser therefore navigates to the controller and
        // the controller's reply replaces this page; values are HTML-escaped because they sit
        // inside attributes.
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'>" +
                "</head><body>\n" +
                "<form name=login action='http://" + html(ci.getServer()) + ":" + html(ci.getServerIdentity2()) + "/portal/radius/auth' method=post autocomplete=off>" +
                "<input type=hidden name=username value=\"" + html(ci.getMac()) + "\">" +
                "<input type=hidden name=clientMac value=\"" + html(ci.getMac()) + "\">" +
                "<input type=hidden name=clientIp value=\"" + html(ci.getIp()) + "\">" +
                "<input type=hidden name=apMac value=\"" + html(ci.getApMac()) + "\">" +
                "<input type=hidden name=gatewayMac value=\"\">" +
                "<input type=hidden name=authType value=2>" +
                "<input type=hidden name=ssidName value=\"" + html(ci.getSsid()) + "\">" +
                "<input type=hidden name=scheme value=http>" +
                "<input type=hidden name=vid value=\"\">" +
                "<input type=hidden name=radioId value=\"" + html(ci.getDomain()) + "\">" +
                "<input type=hidden name=originUrl value='" + html(ci.getDst()) + "'>" +
                "</form>\n" +
                "<script type='text/javascript'><!--\n document.login.submit();\n//--></script></body></html>";
        final HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        responseHeaders.setAccessControlAllowOrigin("*");
        byte[] data = response.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);
        log.debug("backToTpLink OMADA login len=" + data.length + ", server='" + as.getIpOrRealIp() + "', username=" + ci.getMac());
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        Site site = siteManager.find(ci.getSite());
        if (site == null) {
            throw new ResponseException("Площадка для " + ci.getServerVendor().name() + " не найдена", false);
        }
        AccessServer as = accessServerManager.find(site.getAccess_server());
        if (as == null) {
            throw new ResponseException("Сервер доступа не задан для площадки", false);
        }
        // Auth parameters from ci.getAm() take precedence over the site's when present; only their
        // SMS validity is used, as an input to the EAP session time.
        AuthParams ap;
        if (ci.getAm() != null) {
            ap = ci.getAm().getAp();
        } else {
            ap = siteManager.getAuthParams(site);
        }
        if (as.getType().equals("TpLink")) {
            // The Omada check runs first and needs both values; a request with only one of them
            // goes on to the server check.
            if (Utils.isData(ci.getDomain()) && Utils.isData(ci.getServerIdentity2())) {
                return loginCiOmada(ci, captivePortalPass, as);
            } else if (Utils.parseInt(ci.getServer()) == 0) {
                // The customer's maximum session time, given the SMS validity parsed as an
                // integer, becomes the timeout sent to the controller.
                return loginCiEap(ci, as, customer.getMaximumSessionTime(0, Utils.parseInt(ap.getSmsValidity())));
            } else {
                return loginCiCap(ci, captivePortalPass, as);
            }
        } else {
            throw new ResponseException("Сервер доступа для площадки - не контроллер " + ci.getServerVendor().name(), false);
        }
    }

    /**
     * Used only by loginCiEap to register EAP clients with the controller.
     */
    @Autowired
    private ControllerApiService controllerApiService;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    /**
     * Reads whichever parameter set is present, testing cid before staMac and staMac before
     * clientMac, so a request carrying several is read by the first match. With none of them, only
     * vendor, dst and server_identity are set and check() decides.
     */
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.TPLINK;
        String type = "";
        if (request.getParameter("cid") != null) {
            type = "EAP";
            cri.username = Utils.macAddressNormalize(request.getParameter("cid")).toUpperCase();
            // An EAP redirect carries no client IP parameter, so the address is taken from the
            // HTTP request.
            cri.ip = Utils.getIpFromRequest(request);
            cri.server = request.getParameter("site");
            cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ap")).toUpperCase();
            cri.server_identity2 = request.getParameter("rid");
            cri.ssid = request.getParameter("ssid");
        } else if (request.getParameter("staMac") != null) {
            type = "CAP";
            cri.username = Utils.macAddressNormalize(request.getParameter("staMac")).toUpperCase();
            cri.ip = request.getParameter("staIp");
            cri.server = request.getParameter("vlan");
            cri.domain = request.getParameter("wserv_id");
            // The AP MAC and AP IP share one field, separated by a space, which loginCiCap splits
            // apart again.
            cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apMac")).toUpperCase() + " " + request.getParameter("apIp");
        } else if (request.getParameter("clientMac") != null) {
            type = "OMADA";
            cri.username = Utils.macAddressNormalize(request.getParameter("clientMac")).toUpperCase();
            cri.ip = request.getParameter("clientIp");
            cri.server = request.getParameter("target");
            cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apMac")).toUpperCase();
            cri.server_identity2 = request.getParameter("targetPort");
            cri.ssid = request.getParameter("ssidName");
            cri.dst = request.getParameter("originUrl");
            // originUrl takes precedence, and redirectUrl is used only when originUrl has no data.
            if (!Utils.isData(cri.dst)) {
                cri.dst = request.getParameter("redirectUrl");
            }
            // EAP sets server_identity2 without domain, CAP sets domain without server_identity2,
            // and Omada sets both; login's flow choice depends on this pairing.
            cri.domain = request.getParameter("radioId");
        }
        // For every type, a destination without data falls back to the Referer header and
        // otherwise to "", so dst is never null when check() runs.
        String ref = request.getHeader("Referer");
        if (!Utils.isData(cri.dst) && ref != null) {
            cri.dst = ref;
        } else if (!Utils.isData(cri.dst)) {
            cri.dst = "";
        }
        // server_identity is empty for every TP-Link request.
        cri.server_identity = "";
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }
        log.debug("CP tplink " + type + " redirect: cid=" + cri.username + ", ip=" + cri.ip + ", ap='" + cri.ap_identity + "', site=" + cri.server);
        return cri;
    }
}
