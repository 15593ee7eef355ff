/*
 * Handles Mist captive-portal traffic. handleAuth turns Mist's redirect query parameters into a
 * CpRequestItem. login then resolves the site and its access server and works out the session
 * length from site limits or global settings. It builds a token from identifiers, signs an
 * expiring payload with an HMAC keyed by the access server password, and redirects the browser to
 * Mist's authorize URL.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected managers, so concurrent requests share nothing.
 */
@Service
public class MistService implements LoginService, AuthHandler {

    private Logger log = LoggerFactory.getLogger(MistService.class);

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private SettingsManager settingsManager;

    /**
     * Fails with ResponseException if the site or its access server is missing, or if signing
     * throws.
     */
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

        // Site limits take precedence. Global settings are consulted only when the site has none,
        // and a null result there leaves lp null.
        LimitParams lp = site.getLimitParams();
        if (lp == null) {
            Settings settings = settingsManager.find();
            lp = settings.getLimitParams();
        }
        Integer len = null;
        if (lp != null && lp.isCheckSessLength()) {
        	len = lp.getSessLength();
        }
        // The session length defaults to "1440" unless limits are present and checkSessLength is
        // on. For example, sessLength 60 gives "60".
        String sess = "1440";
        if (len != null) {
        	sess = Integer.toString(len);
        }

        // Example context: "wlan1/aabbccddeeff/112233445566/1440/0/0/0", built from the server
        // identity, the AP MAC, the client MAC, the session length and three fixed zeros.
        String context = ci.getServerIdentity() + "/" + strip_mac(ci.getApMac()) + "/" + strip_mac(ci.getMac()) + "/" + sess + "/0/0/0";
        // URL-safe Base64 without padding, so the token can go straight into the query string.
        // getBytes uses the platform default charset.
        String token = Base64.encodeBase64URLSafeString(context.getBytes());

        String signature = "";
        String payload = "";
        // HMAC-подпись строки expires=<ts>&token=<token>&forward=<URL-encoded url>
        try {
            String forward = URLEncoder.encode(ci.getDst(), "UTF-8");
            String extra = "&forward=" + forward;
            // Expiry is in epoch seconds: the current time plus 120. A time of 1,000,000,000 s
            // gives expires=1000000120.
            long expires = (System.currentTimeMillis() / 1000) + 120; // 2 мин
            payload = "expires=" + expires + "&token=" + token + extra;
            // The key bytes come from the access server password, so that password must match the
            // secret configured for this WLAN on the Mist side.
            Mac shaMac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret_key = new SecretKeySpec(as.getPassword().getBytes("ASCII"), "HmacSHA256");
            shaMac.init(secret_key);
            byte[] hash = shaMac.doFinal(payload.getBytes("UTF-8"));
            signature = Base64.encodeBase64URLSafeString(hash);
        } catch (Exception x) {
            log.error("Mist signing failed", x);
            throw new ResponseException("Не удалось подписать запрос для " + ci.getServerVendor().name(), false);
        }

        // The signature comes first, then the exact payload that was signed, so the receiver can
        // recompute the HMAC over the same bytes.
        String dst = ci.getServer() + "?signature=" + signature + "&" + payload;

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", dst);

        log.debug("backToMist login len=" + dst.length() + ", username=" + ci.getMac() + ", dst='" + StringUtils.abbreviate(ci.getDst(), 32) + "'");

        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * Removes colons and lowercases, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". A null MAC
     * throws NullPointerException.
     */
    private String strip_mac(String mac) {
    	return mac.replace(":", "").toLowerCase();
    }

	/**
	 * Reads Mist's redirect parameters. It returns null instead of throwing when client_mac is
	 * absent.
	 */
	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();

    	cri.username = request.getParameter("client_mac");
    	if (cri.username == null) {
    		return null;
    	}
        // The username is a normalized, uppercased MAC, unlike the AP identity, which is
        // normalized but left in its original case.
        cri.username = Utils.macAddressNormalize(cri.username).toUpperCase();
        cri.vendor = AccessServer.Vendor.MIST;
        // The client IP comes from the HTTP request itself, since no IP parameter is read from the
        // redirect.
        cri.ip = Utils.getIpFromRequest(request);
        cri.site_id = request.getParameter("site_name");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ap_mac"));
        cri.server_identity = request.getParameter("wlan_id");
        cri.server = request.getParameter("authorize_url");
        cri.ssid = request.getParameter("wlan");

        // dst is never null: a missing url parameter leaves it as an empty string.
        String ref = request.getParameter("url");
        cri.dst = "";
        if (ref != null) {
        	cri.dst = ref;
        }

        log.debug("CP mist redirect: mac=" + cri.username + ", ip=" + cri.ip + ", ap=" + cri.ap_identity + ", server=" + cri.server_identity);
        return cri;
	}
}
