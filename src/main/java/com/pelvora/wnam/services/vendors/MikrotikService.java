/*
 * Drives MikroTik access servers in two ways: over the RouterOS API on port 8728, to list, remove
 * and create hotspot sessions, read or write wireless SSID and security-profile settings, and send
 * SMS through a USB modem; and over RADIUS CoA, to change a session timeout. Every API method
 * follows the same pattern: connect, log in with the access server's credentials, run one or more
 * commands, then close in a finally block through closeConnection. Captive-portal logins go one of
 * two ways, chosen once at startup by mikrotik_api_login. One returns an auto-submitting HTML form
 * aimed at the hotspot's own /login page. The other logs the client in directly through the API
 * and then redirects the browser.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SsidParams;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.providers.SmsHandler;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.net.SocketFactory;
import javax.servlet.http.HttpServletRequest;

import me.legrange.mikrotik.ApiConnection;

import org.apache.commons.lang3.StringUtils;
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

/**
 * One bean serves as session closer, login service, SMS handler and captive-portal request parser
 * for MikroTik devices.
 */
@Service
public class MikrotikService implements SessionCloseable, LoginService, SmsHandler, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Used as both the connect timeout and the per-command timeout. sendSms multiplies the command
     * timeout by 5.
     */
    private static final int DEFAULT_TIMEOUT = 1000;

    @Autowired
    private AppParameterManager environment;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private CustomerManager customerManager;

    /**
     * Set only in init, so changing the parameter has no effect until the bean is created again.
     */
    private boolean mikrotikApiLogin;

    @PostConstruct
    public void init() {
        // Missing or unparsable values give false, which selects the HTML-form login path.
        mikrotikApiLogin = Boolean.parseBoolean(environment.getProperty("mikrotik_api_login", "false"));
        log.info("MikrotikService started");
    }

    /**
     * Returns how many active hotspot entries matched, or 0 when the server has no API login
     * configured or the connection fails before the print.
     */
    @Override
    public int stopSession(AccessServer as, Session session) {

        int j = 0;

        if (!StringUtils.isEmpty(as.getLogin())) {

            // A null session means every active hotspot entry is removed; flushSessions relies on
            // this.
            String ip = (session != null ? session.getIp() : null);

            ApiConnection con = null;

            try {
                con = ApiConnection.connect(SocketFactory.getDefault(), as.getIpOrRealIp(),
                        8728, DEFAULT_TIMEOUT);
                con.setTimeout(DEFAULT_TIMEOUT);
                con.login(as.getLogin(), as.getPassword());
                log.debug("stopSession connected to NAS " + as.getIpOrRealIp());
                List<Map<String, String>> res;
                if (ip != null) {
                    res = con.execute("/ip/hotspot/active/print where address=" + ip);
                } else {
                    res = con.execute("/ip/hotspot/active/print");
                }
                // The count is taken before removal, so if a remove command throws partway, the
                // matched count is still returned.
                j = res.size();
                if (j > 0) {
                    for (Map<String, String> attr : res) {
                        // Each row's internal .id is used to remove that exact entry, rather than
                        // matching by address again.
                        String id = attr.get(".id");
                        con.execute("/ip/hotspot/active/remove .id=" + id);
                    }
                }
            } catch (Exception e) {
                log.info("stopSession Exception " + e.getMessage());
            } finally {
                closeConnection(con);
            }
            log.debug("stopSession at NAS IP=" + as.getIpOrRealIp() + (ip == null ? ", all sessions" : ", with IP=" + ip) + ", stopped: " + j);
        }

        return j;
    }

    /**
     * Creates a hotspot session on the device, with the customer's MAC as both mac-address and
     * user name. Returns the size of the command's reply list, or 0 if login is empty, cust is
     * null or the call fails.
     */
    public int startSession(AccessServer as, Customer cust, String password, int timeout) {

        int j = 0;

        if (as.getLogin() != null && !"".equals(as.getLogin()) && cust != null) {

            ApiConnection con = null;

            try {
                con = ApiConnection.connect(SocketFactory.getDefault(), as.getIpOrRealIp(),
                        8728, timeout);
                con.setTimeout(timeout);
                con.login(as.getLogin(), as.getPassword());
                log.debug("startSession connected to NAS " + as.getIpOrRealIp());
                // The timeout argument is used for both connecting and command execution, unlike
                // the fixed DEFAULT_TIMEOUT used elsewhere.
                List<Map<String, String>> res = con.execute("/ip/hotspot/active/login mac-address=" + cust.getMac()
                        + " user=" + cust.getMac() + " ip=" + cust.getIp() + " password=" + password);
                j = res.size();
            } catch (Exception e) {
                log.info("startSession Exception " + e.getMessage());
            } finally {
                closeConnection(con);
            }
            log.debug("startSession at NAS IP=" + as.getIpOrRealIp() + ", MAC=" + cust.getMac() + ", j=" + j);
        }

        return j;
    }

    @Override
    public int flushSessions(AccessServer as) {
        // Passing a null session selects the remove-all branch of stopSession.
        return stopSession(as, null);
    }

    /**
     * Sends a RADIUS CoA request to the access server's RADIUS port, using its shared secret, and
     * identifies the session by MAC. Returns 1 if the reply is anything other than COA_NAK, and 0
     * on a NAK, a timeout or a RADIUS/IO error.
     */
    public static int extendSession(AccessServer as, Session s, int new_timeout) {

        RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());

        CoaRequest cr = new CoaRequest();

        boolean fail = false;

        cr.addAttribute("Calling-Station-Id", s.getMac());
        cr.addAttribute("Session-Timeout", "" + new_timeout);

        rc.setRetryCount(3);
        try {
            rc.setSocketTimeout(1000);
            // This call comes after setRetryCount(3) and replaces it, so 2 is the value in effect
            // when the request is sent.
            rc.setRetryCount(2);
            fail = rc.communicate(cr, as.getRadiusParams().getPort()).getPacketType() == RadiusPacket.COA_NAK;
        } catch (RadiusException | IOException x) {
            fail = true;
        } finally {
            rc.close();
        }

        return (fail ? 0 : 1);
    }

    /**
     * Looks up the access server by id and returns silently if it is unknown. Nothing is reported
     * back; the reply size is only logged.
     */
    public void sendSms(String asId, String phone, String message, String port, String channel) {
        AccessServer as = accessServerManager.find(asId);
        if (as == null) {
            return;
        }

        int j = 0;

        // Any port not starting with "usb", null included, falls back to usb1. For example,
        // "serial0" becomes "usb1".
        if (port == null || !port.startsWith("usb")) {
            port = "usb1";
        }
        // A channel that Utils.parseInt turns into 0 is replaced with the literal "0".
        if (Utils.parseInt(channel) == 0) {
            channel = "0";
        }

        // The phone number gets a leading "+" in the command, so the caller passes it without one.
        if (!StringUtils.isEmpty(as.getLogin())) {
            ApiConnection con = null;
            try {
                con = ApiConnection.connect(SocketFactory.getDefault(), as.getIpOrRealIp(), 8728, DEFAULT_TIMEOUT);
                // Command timeout is 5000, five times the connect timeout, to allow for the modem
                // send.
                con.setTimeout(DEFAULT_TIMEOUT * 5);
                con.login(as.getLogin(), as.getPassword());
                log.debug("sendSms to " + phone + " via NAS " + as.getIpOrRealIp() + " USB port " + port + " channel " + channel);
                List<Map<String, String>> res = con.execute("/tool/sms/send port=" + port + " channel=" + channel
                        + " phone-number=+" + phone + " message=\"" + message + "\"");
                j = res.size();
            } catch (Exception e) {
                log.info("sendSms Exception " + e.getMessage());
            } finally {
                closeConnection(con);
            }
            log.debug("sendSms at NAS IP=" + as.getIpOrRealIp() + " result=" + j);
        }
    }

    /**
     * Swallows and logs close errors, so a failed close never hides the outcome of the try block
     * that called it.
     */
    private void closeConnection(ApiConnection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
                log.info("Close connection exception " + e.getMessage());
            }
        }
    }

    /**
     * Fills the SsidParams returned by site.getSsidParams(), and the site's ssid, from the
     * device's wireless interface and security profile. It returns that object, untouched if the
     * server has no API login.
     */
    public SsidParams getSsidData(AccessServer as, Site site) throws WnamException {

        SsidParams sp = site.getSsidParams();

        if (as.getLogin() != null && !"".equals(as.getLogin())) {

            ApiConnection con = null;

            try {
                con = ApiConnection.connect(SocketFactory.getDefault(), as.getIpOrRealIp(),
                        8728, DEFAULT_TIMEOUT);
                con.setTimeout(DEFAULT_TIMEOUT);
                con.login(as.getLogin(), as.getPassword());
                log.debug("getSsidData IP=" + as.getIpOrRealIp() + ", wlan=" + sp.getWlaninterface() + ", profile=" + sp.getSecurityProfile());
                List<Map<String, String>> res = con.execute("/interface/wireless/print where name=" + sp.getWlaninterface());
                int j = res.size();
                // If several interfaces match the name, each row overwrites the fields, so the
                // last row wins.
                if (j > 0) {
                    for (Map<String, String> attr : res) {
                        String ssid = attr.get("ssid");
                        if (!Utils.isData(ssid)) {
                            ssid = "";
                        }
                        site.setSsid(ssid);
                        sp.setSsid(ssid);
                        String sec_profile = attr.get("security-profile");
                        if (!Utils.isData(sec_profile)) {
                            sec_profile = "";
                        }
                        sp.setSecurityProfile(sec_profile);
                        String disabled = attr.get("disabled");
                        // A missing "disabled" or "hide-ssid" value parses as false, so the
                        // interface reads as enabled and broadcasting.
                        sp.setEnabled(!Boolean.parseBoolean(disabled));
                        String hide_ssid = attr.get("hide-ssid");
                        sp.setBroadcast(!Boolean.parseBoolean(hide_ssid));
                    }
                    // The profile query runs only when the interface reported a non-empty security
                    // profile. Otherwise the PSK fields keep their previous values.
                    if (Utils.isData(sp.getSecurityProfile())) {
                        res = con.execute("/interface/wireless/security-profiles/print where name=" + sp.getSecurityProfile());
                        j = res.size();
                        if (j > 0) {
                            for (Map<String, String> attr : res) {
                                String key = attr.get("wpa2-pre-shared-key");
                                if (!Utils.isData(key)) {
                                    key = "";
                                }
                                sp.setPskkey(key);
                                String isPsk = attr.get("mode");
                                // WPA2-PSK counts as on unless mode is exactly "none". A missing
                                // mode also counts as on.
                                sp.setWpa2psk(!Utils.isData(isPsk) || !isPsk.equals("none"));
                            }
                        } else {
                            // These WnamExceptions are thrown inside the try, so the catch below
                            // replaces them with the generic message. Their specific text appears
                            // only in the log line.
                            throw new WnamException("Ошибка получения данных о профиле с устройства");
                        }
                    }
                } else {
                    throw new WnamException("Ошибка получения данных о SSID с устройства");
                }
            } catch (Exception e) {
                log.info("getSsidData Exception " + e.getMessage());
                throw new WnamException("Ошибка получения данных с устройства");
            } finally {
                closeConnection(con);
            }
        }

        return sp;
    }

    /**
     * Writes the SSID settings first, then the security profile, over one connection. Returns "OK"
     * on success or a message asking for a login when none is set; device errors become
     * WnamException.
     */
    public String setSsidData(AccessServer as, SsidParams sp) throws WnamException {

        if (as.getLogin() != null && !"".equals(as.getLogin())) {

            ApiConnection con = null;

            try {
                con = ApiConnection.connect(SocketFactory.getDefault(), as.getIpOrRealIp(),
                        8728, DEFAULT_TIMEOUT);
                con.setTimeout(DEFAULT_TIMEOUT);
                con.login(as.getLogin(), as.getPassword());
                log.debug("setSsidData IP=" + as.getIpOrRealIp() + ", " + sp.toString());
                // The enabled and broadcast booleans are inverted into RouterOS flags:
                // enabled=true gives disabled=no, and broadcast=true gives hide-ssid=no.
                con.execute("/interface/wireless/set numbers=" + sp.getWlaninterface() + " ssid='" + sp.getSsid()
                        + "' security-profile='" + sp.getSecurityProfile() + "' disabled=" + (sp.isEnabled() ? "no" : "yes")
                        + " hide-ssid=" + (sp.isBroadcast() ? "no" : "yes"));
                // The profile is always set to wpa2-psk authentication. Only mode switches between
                // dynamic-keys and none, according to isWpa2psk.
                con.execute("/interface/wireless/security-profiles/set numbers=" + sp.getSecurityProfile()
                        + " wpa2-pre-shared-key='" + sp.getPskkey() + "' authentication-types=wpa2-psk mode="
                        + (sp.isWpa2psk() ? "dynamic-keys" : "none"));
            } catch (Exception e) {
                log.info("setSsidData Exception " + e.getMessage());
                throw new WnamException("Ошибка получения данных с устройства");
            } finally {
                closeConnection(con);
            }
        } else {
            return "Установите логин для сервера доступа";
        }
        return "OK";
    }

    /**
     * Builds the page the client's browser posts to the hotspot's own /login. All interpolated
     * values are HTML-escaped, and String.valueOf turns a null username or password into "null".
     */
    public ResponseEntity<byte[]> login(String username, String password, String server_address, String dst) {

        String method;

        if (server_address.endsWith(":443")) {
            method = "https";
        } else {
            method = "http";
        }

        // Social-login return URLs get their ampersands encoded, so that "/cp/social/x?a=1&b=2"
        // becomes "/cp/social/x?a=1%26b=2" and survives as a single dst value.
        if (dst.contains("/cp/social/")) {
            dst = dst.replace("&", "%26");
        }

        // Self-submitting form that posts the credentials to the hotspot login page
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'></head><body>\n"
                + "<form name=login action='" + HtmlUtils.htmlEscape(method + "://" + server_address + "/login") + "' method=post autocomplete=off>"
                + "<input type=hidden name=username value='" + HtmlUtils.htmlEscape(String.valueOf(username)) + "'>"
                + "<input type=hidden name=password value='" + HtmlUtils.htmlEscape(String.valueOf(password)) + "'>"
                + "<input type=hidden name=dst value='" + HtmlUtils.htmlEscape(dst) + "'>"
                + "<input type=hidden name=popup value=false>"
                + "</form>\n" + "<script type='text/javascript'><!--\n"
                + " document.login.submit();\n" + "//--></script></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // Content-Length is taken from the UTF-8 byte array, not the character count, so non-ASCII
        // text is measured correctly.
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);

        log.debug("backToMikrotik login len=" + data.length + ", server='" + server_address + "', username=" + username + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");

        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    /**
     * API-based login: opens the session on the device, then sends a 302 to dst. The redirect is
     * sent whether or not startSession succeeded; j only goes to the log.
     */
    public ResponseEntity<byte[]> loginApi(AccessServer as, Customer cust, String password, String dst) {

        int j = this.startSession(as, cust, password, DEFAULT_TIMEOUT);

        log.debug("backToMikrotikApi login j=" + j + ", username=" + cust.getMac()
                + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", dst);

        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * Shared entry point for MikroTik captive-portal logins. The API path needs a site with a
     * Mikrotik access server; the form path needs only the connection info.
     */
    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        if (mikrotikApiLogin) {
            Site site = siteManager.find(ci.getSite());
            if (site == null) {
                throw new ResponseException("Площадка для " + ci.getServerVendor().name() + " не найдена", false);
            }
            AccessServer as = accessServerManager.find(site.getAccess_server());
            if (as == null) {
                throw new ResponseException("Сервер доступа не задан для площадки", false);
            }
            // Compares against the exact string "Mikrotik", so any other spelling or case is
            // rejected.
            if (!as.getType().equals("Mikrotik")) {
                throw new ResponseException("Сервер доступа для площадки - не Mikrotik", false);
            }
            // The customer's last use date and IP are saved before the API login, because
            // startSession reads cust.getIp() when it builds the command.
            customer.setLastUseDate(System.currentTimeMillis());
            customer.setIp(ci.getIp());
            customerManager.update(customer);
            return loginApi(as, customer, captivePortalPass, ci.getDst());
        } else {
            // In form mode the client's MAC is posted as the username.
            return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst());
        }
    }

    @Override
    public void sendSms(SendSmsTask t) {
        sendSms(t.getAs(), t.getPhone(), t.getMessage(), t.getAp().getSmsGatewayLogin(),
                t.getAp().getSmsGatewayPassword());
    }

    /**
     * Maps the hotspot's redirect parameters onto a CpRequestItem. The access point identity is
     * always empty for this vendor.
     */
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();

        cri.username = request.getParameter("mac");
        cri.vendor = AccessServer.Vendor.MIKROTIK;
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("server-address");
        cri.dst = request.getParameter("dst");
        cri.server_identity = request.getParameter("server-name");
        cri.ap_identity = "";
        cri.site_id = request.getParameter("site-id");
        cri.lang = request.getParameter("lang");
        // The literal "$(site-id)" means the hotspot left its template variable unfilled, so it is
        // treated as no site.
        if ("$(site-id)".equals(cri.site_id)) {
            cri.site_id = null;
        }

        // Runs before cri.check(), so anything checkReferrer sets on cri is in place when the
        // check runs.
        checkReferrer(cri, request);

        // A failed check throws with the flag set to true, unlike the false used by the login
        // errors above.
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }

        log.debug("CP mikrotik clicked: username=" + cri.username + ", ip=" + cri.ip + ", dst='" + cri.dst + "', server_address="
                + cri.server + ", server_name='" + cri.server_identity + "'"
                + (cri.site_id != null ? ", location=" + cri.site_id : ""));
        return cri;
    }
}
