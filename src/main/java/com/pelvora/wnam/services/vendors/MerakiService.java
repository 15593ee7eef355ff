/*
 * Serves the captive portal for Meraki access points. handleAuth reads the client MAC, IP, access
 * point details and the login and continue URLs from request parameters. login answers with an
 * HTML page whose script auto-submits a hidden form posting username, password and continue_url to
 * the login URL the access point supplied. The Customer-based login checks that the site exists,
 * then builds that page with the client MAC as username and the captive portal password as
 * password.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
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

@Service
public class MerakiService implements LoginService, AuthHandler {

	private Logger log = LoggerFactory.getLogger(MerakiService.class);

	@Autowired
	private SiteManager siteManager;

	public ResponseEntity<byte[]> login(final String username, final String password, final String server_address, final String dst) {
		String redirect = dst;
		try {
			URLEncoder.encode(redirect, "UTF-8");
		} catch (Exception e) {
		}
		String response = 
				"<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'>"
						+ "<meta http-equiv='expires' content='-1'></head><body>\n"
						+ "<form name=login action='"+escapeAttribute(server_address)+"' method=post autocomplete=off>"
						+ "<input type=hidden name=username value='" + escapeAttribute(username) + "'>"
						+ "<input type=hidden name=password value='" + escapeAttribute(password) + "'>"
						+ "<input type=hidden name=continue_url value='" + escapeAttribute(redirect) + "'></form>\n"
						+ "<script type='text/javascript'><!--\n"
						+ " document.login.submit();\n"
						+ "//--></script></body></html>";

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "html"));
		// Content length is taken from the UTF-8 bytes, not the string length, since non-ASCII
		// characters take more than one byte.
		byte[] data = response.getBytes(StandardCharsets.UTF_8);
		responseHeaders.setContentLength(data.length);
		
		this.log.debug("backToMeraki login len=" + data.length + ", server='" + StringUtils.abbreviate(server_address, 64) + "', username="+username+", dst='"
				+ StringUtils.abbreviate(dst, 32) + "'");
		return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
	}

	// escapes a value for use inside a quoted HTML attribute
	private static String escapeAttribute(final String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public ResponseEntity<byte[]> login(final Customer customer, final ConnectionInfo ci, final String captivePortalPass) throws ResponseException {
		// The site is looked up only to reject an unknown one; its data does not enter the page.
		final Site site = siteManager.find(ci.getSite());
		if (site == null) {
			throw new ResponseException("Площадка для "+ci.getServerVendor().name()+" не найдена", false);
		}
		return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst()); 
	}

	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.username = request.getParameter("client_mac");
		if (cri.username == null)
			throw new ResponseException("Ошибка обработки запроса, абонент не задан",true);
		cri.username = Utils.macAddressNormalize(cri.username).toUpperCase();
		cri.vendor = AccessServer.Vendor.MERAKI;
		cri.ip = request.getParameter("client_ip");
		String apname = request.getParameter("ap_name");
		if (Utils.isData(apname))
			apname = " "+apname;
		else
			apname = "";
		cri.ap_identity = request.getParameter("ap_mac")+apname;
		cri.server_identity = request.getParameter("ap_tags");
		String ref = request.getParameter("continue_url");
		cri.dst = "";
		if (ref != null) {
			cri.dst = ref;
			cri.server = request.getParameter("login_url");
		}
		this.log.debug("CP meraki redirect: mac=" + cri.username + ", ip=" + cri.ip + ", ap=" + cri.ap_identity + ", server=" + StringUtils.abbreviate(cri.server, 64));
		return cri;
	}

}
