/*
 * Handles the captive portal's advertisement callback: a GET to /cp/display finds the client's
 * connection from the request, maps the advtype parameter to an action name for the debug log, and
 * records the event against the company for that client. The reply is always an empty text/plain
 * 200, whether or not a connection was found.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.services.AdvertisementService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/cp")
public class AdvDisplayController extends BaseController {
	@Autowired
	private AdvertisementService advertisementService;
	@Autowired
	private ConnectionInfoCache cic;

	@RequestMapping(method = RequestMethod.GET, value = { "/display" })
	@ResponseBody
	public ResponseEntity<byte[]> display(HttpServletRequest request) {
		ConnectionInfo ci = cic.getCiFromRequest(request);

		String companyId = request.getParameter("companyId");
		// advtype 0 is a display, 1 a positive click and 2 a negative one; any other value is
		// logged as <unknown> but is still passed on as clickStatus.
		int clickStatus = Utils.parseInt(request.getParameter("advtype"));

		String action = "<unknown>";
		if (clickStatus == 0)
			action = "show";
		else if (clickStatus == 1)
			action = "interested";
		else if (clickStatus == 2)
			action = "not_interested";

		log.debug("ADV " + action + " : " + request.getQueryString() + ", ci=" + (ci != null ? ci.getKey() : "-")
				+ ", MAC=" + (ci != null ? ci.getMac() : "-"));
		// Without a known connection there is no MAC, access point or site to record the event
		// against, so it is only logged.
		if (ci != null) {
			advertisementService.updateCompany(ci.getMac(), ci.getApMac(), companyId, ci.getSite(), clickStatus, true);
		}

		// Empty answer
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "plain"));
		responseHeaders.setContentLength(0L);
		return new ResponseEntity<byte[]>(null, responseHeaders, HttpStatus.OK);
	}
}
