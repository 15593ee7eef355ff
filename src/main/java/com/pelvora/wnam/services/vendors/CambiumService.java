/*
 * Serves Cambium hotspot access points. handleAuth reads the AP's ga_* request parameters into a
 * CpRequestItem, filling domain from ga_Qv. login answers with an HTML page whose script posts the
 * username and password to hotspot_login.cgi on port 880 of the given server, passing the key back
 * as ga_Qv. The Customer-based login supplies the connection's MAC, server and domain to that
 * page.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
public class CambiumService implements LoginService, AuthHandler {

	private Logger log = LoggerFactory.getLogger(CambiumService.class);

	public ResponseEntity<byte[]> login(String username, String password, String server, String key) {
		// The key is URL-encoded for the query string, and then, like server, username and
		// password, HTML-escaped for its single-quoted attribute.
		try {
			key = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) { // никогда не происходит
		}
		String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' "
				+ "content='no-cache'><meta http-equiv='expires' content='-1'></head><body>\n<form name=login "+ "action='http://" + htmlAttr(server)
				+ ":880/cgi-bin/hotspot_login.cgi?ga_Qv=" + htmlAttr(key)
				+ "' method=post autocomplete=off>" + "<input type=hidden name=ga_user value='" + htmlAttr(username)
				+ "'><input type=hidden name=ga_pass value='" + htmlAttr(password) + "'>"
				+ "<input\u00a0type=hidden\u00a0name=valid_fields\u00a0value='access_type\u00a0username\u00a0password'/>" + "</form>" + "\n"
				+ "<script type='text/javascript'><!--\n " + "document.login.submit();\n"
				+ "//--></script>" + "</body></html>";
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "html"));
		// Content length is taken from the UTF-8 bytes rather than the string length, because
		// escaped values may contain multibyte characters.
		byte[] data = response.getBytes(Charset.forName("UTF-8"));
		responseHeaders.setContentLength(data.length);
		log.debug("backToCambium query len="+data.length+", action='"+server+"', username="+username);
		return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
	}

	private static String htmlAttr(String value) {
		// A null value is written as the literal text "null".
		return value==null ? "null" : HtmlUtils.htmlEscape(value);
	}

	@Override
	public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
		return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDomain());
	}

	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.username = Utils.macAddressNormalize(request.getParameter("ga_cmac")).toUpperCase();
		cri.ip = request.getParameter("ga_cip");
		if(cri.ip==null) cri.ip = Utils.getIpFromRequest(request);
		cri.vendor = AccessServer.Vendor.CAMBIUM;
		cri.server = request.getParameter("ga_srvr");
		cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ga_ap_mac"));
		cri.server_identity = request.getParameter("ga_nas_id")+" ["+request.getParameter("ga_ssid")+"]";
		cri.ssid = request.getParameter("ga_ssid");
		cri.domain = request.getParameter("ga_Qv");
		cri.dst = request.getParameter("ga_orig_url");
		if(cri.dst==null) cri.dst = "";
		if(!cri.check()) {
			throw new ResponseException(requestError(cri.vendor.name()), true);
		}
		log.debug("CP cambium redirect: cmac="+cri.username+", ip="+cri.ip+", ap="+cri.ap_identity+", server="+cri.server);
		return cri;
	}
}
