/*
 * Connects Avaya controllers to the captive portal using a challenge-based login. handleAuth reads
 * the redirect parameters and stores the controller's challenge in the item's domain field.
 * login(Customer, ConnectionInfo, String) finds the site and its access server and CHAP-encodes
 * the portal password with that challenge and the server password. It then builds a page whose
 * form sends the MAC, the encoded password and the destination to the controller's /logon.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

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

@Service
public class AvayaService implements LoginService, AuthHandler {

	private Logger log = LoggerFactory.getLogger(AvayaService.class);

	@Autowired
	private SiteManager siteManager;

	@Autowired
	private AccessServerManager accessServerManager;

	@Autowired
	private ConnectionInfoCache cic;

	public ResponseEntity<byte[]> login(String username, String enc_password, String server_address, String dst) {

		try {
			// the encoded value is discarded; dst is passed on as is
			URLEncoder.encode(dst, "UTF-8");
		} catch (Exception e) {
		}

		String response;
		response = "<html><title>WNAM Hotspot login redirect</title>"
				+ "<head><meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n"
				+ "<form name=login action='http://" + HtmlUtils.htmlEscape(server_address) + "/logon' method=get autocomplete=off>"
				+ "<input type=hidden name=username value='" + HtmlUtils.htmlEscape(username)
				+ "'><input type=hidden name=password value='" + HtmlUtils.htmlEscape(enc_password) + "'>"
				+ "<input type=hidden name=redir value='" + HtmlUtils.htmlEscape(dst) + "'></form>\n"
				+ "<script type='text/javascript'><!--\n document.login.submit();\n//--></script></body></html>";

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "html"));
		byte[] data = response.getBytes(StandardCharsets.UTF_8);
		responseHeaders.setContentLength(data.length);
		log.debug("backToAvaya login len=" + data.length + ", server='" + server_address + "', username=" + username
				+ ", enc_password=" + enc_password + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
		return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
	}

	/**
	 * The domain field carries the challenge and must be present. The site must exist, or a
	 * non-fatal ResponseException is thrown. A missing access server does not stop the login: the
	 * CHAP secret becomes an empty string.
	 */
	@Override
	public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass)
			throws ResponseException {
		if (ci.getDomain() == null) {
			throw new ResponseException("Некорректные параметры в запросе (domain)", true);
		}
		Site site = siteManager.find(ci.getSite());
		if (site == null) {
			throw new ResponseException(
					"Площадка для " + ci.getServerVendor().name() + " не найдена", false);
		}
		AccessServer as = accessServerManager.find(site.getAccess_server());

		return login(ci.getMac(), Utils.chapEncodePassword(captivePortalPass, ci.getDomain(),
				as != null ? as.getPassword() : ""), ci.getServer(), ci.getDst());
	}

	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();

		cri.username = request.getParameter("mac");
		if (cri.username == null) {
			throw new ResponseException("Ошибка обработки запроса, абонент не задан", true);
		}
		cri.username = cri.username.toUpperCase();
		// This overwrites the value from the line above with the MAC normalized by
		// Utils.macAddressNormalize, then upper-cased.
		cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();

		cri.vendor = AccessServer.Vendor.AVAYA;
		// The client IP is taken from the request itself rather than from a query parameter.
		cri.ip = Utils.getIpFromRequest(request);
		// The server is stored as "uamip:uamport", so the form later targets that host and port.
		cri.server = request.getParameter("uamip") + ":" + request.getParameter("uamport");
		cri.ap_identity = Utils.macAddressNormalize(request.getParameter("apmac"));
		cri.server_identity = request.getParameter("ssid");
		cri.ssid = request.getParameter("ssid");
		// The challenge is kept in domain, which login(Customer, ...) later reads as
		// ci.getDomain() for the CHAP encoding.
		cri.domain = request.getParameter("challenge");
		String ref = request.getParameter("userurl");
        // dst defaults to the empty string when userurl is absent, so the later HTML escaping and
        // abbreviation receive a non-null value.
        cri.dst = "";
        if (ref != null) {
            cri.dst = ref;
        }
		return cri;
	}
}
