/*
 * Registers Bluesocket clients with their controller and returns a redirect page afterwards.
 * login(Customer, ConnectionInfo, String) first reuses or creates a session for the MAC. It then
 * fills WnamProperties keyed by $(...) placeholders, resolves the controller's real IP, and calls
 * login(ip, server, dst, replacement). That method sends a registration GET to the controller's
 * login.pl and returns a countdown page, or null when $(final) is set. The session's end time is
 * stamped and saved once the controller call returns. handleAuth parses the controller redirect,
 * and getBluesocketUserStatus queries a URL through an external curl process.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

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
import org.springframework.web.util.HtmlUtils;

@Service
public class BluesocketService implements LoginService, AuthHandler {

	private Logger log = LoggerFactory.getLogger(BluesocketService.class);

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private AccessServerManager accessServerManager;

	/**
	 * The outcome of the controller request is only logged; a failed or rejected registration
	 * still returns the redirect page.
	 */
	public ResponseEntity<byte[]> login(String ip, String server_address, String dst, Properties replacement) {
		String domain_id = replacement.getProperty("$(domain-id)");
		String login_form_id = replacement.getProperty("$(site-id)");
		// $(mac) must be present; a missing value throws NullPointerException here, before any
		// request is made.
		String mac = replacement.getProperty("$(mac)").toLowerCase();
		String bs_name = replacement.getProperty("$(phone)");
		// When no phone is given, bs_name falls back to the upper-cased MAC.
		if (bs_name == null || "".equals(bs_name)) {
			bs_name = mac.toUpperCase();
		}
		String url = "https://" + server_address + "/login.pl?which_form=reg&source=" + ip + "&bs_name=" + bs_name
				+ "&bs_password=password&macaddr=" + mac + "&domain_id=" + domain_id + "&login_form_id="
				+ login_form_id;
		log.debug("backToBluesocket query=" + url);

		// get starts as an empty HttpGet, so releaseConnection in finally has an object to act on
		// even when client creation throws.
		HttpGet get = new HttpGet();
		CloseableHttpClient client = null;
		try {
			client = Utils.createCloseableHttpClient();
			get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			// Response lines are joined without separators, so the marker checks below match
			// against one continuous string.
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			String res = result.toString();

			// Success is recognised by the controller's login page title. Otherwise the text from
			// bs_name_error up to the next </p> is logged, or up to the end of the response when
			// no </p> follows.
			if (res.contains("<head><title>Wireless Network Log In</title>")) {
				log.debug("backToBluesocket success macaddr=" + mac.toUpperCase());
			} else if (res.contains("bs_name_error")) {
				int j = res.indexOf("bs_name_error");
				int k = res.indexOf("</p>", j);
				log.debug("backToBluesocket " + res.substring(j, k >= 0 ? k : res.length()));
			} else {
				log.debug("backToBluesocket macaddr=" + mac.toUpperCase() + " gen_failure=" + res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.debug("backToBluesocket macaddr=" + mac.toUpperCase() + " exception=" + e.getMessage());
		} finally {
			get.releaseConnection();
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					log.debug("backToBluesocket client close exception=" + e.getMessage());
				}
			}
		}

		// A non-empty $(final) makes this return null. login(Customer, ...) in this class sets
		// only the four other placeholders, so that path always gets the page.
		String finalform = replacement.getProperty("$(final)");
		if (finalform != null && !"".equals(finalform)) {
			return null;
		}

		String response;
		// The page shows a countdown image and refreshes to the HTML-escaped dst after 6 seconds.
		response = "<html><title>WNAM Hotspot login redirect</title>"
				+ "<head><meta http-equiv='pragma' content='no-cache'>"
				+ "<link href='/css/sms.css' rel='stylesheet'>" + "<meta http-equiv='refresh' content=\"6;URL='" + HtmlUtils.htmlEscape(dst)
				+ "'\"></head>"
				+ "<body style='background-color: #eee;'>" + "<div>"
				+ "<img style='position: absolute; width: 300px; height: 300px;"
				+ " left: 50%; top: 50%; margin-left: -150px; margin-top: -150px;'"
				+ " src='/images/countdown-5-gray.gif'/></div>"
				+ "</body></html>";

		byte[] data = response.getBytes(Charset.forName("UTF-8"));

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "html"));
		responseHeaders.setContentLength(data.length);
		return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Runs curl as GET with basic credentials "login:password". The -k flag skips TLS certificate
	 * checks and stderr is discarded. Stdout lines are returned, each followed by the platform
	 * line separator. The process is destroyed once reading ends, and its exit status is not
	 * checked.
	 */
	public static String getBluesocketUserStatus(String login, String password, String url) throws IOException {
		ProcessBuilder pb;
		pb = new ProcessBuilder("/usr/bin/curl", "-X", "GET", "-k", "-u", login + ":" + password, url);
		pb.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
		Process p = pb.start();
		StringBuilder builder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append(System.getProperty("line.separator"));
			}
		} finally {
			p.destroy();
		}

		return builder.toString();
	}

	/**
	 * login_form_id is stored in site_id and domain_id in domain. login(Customer, ...) later reads
	 * them back as ci.getSite() and ci.getDomain() for the $(site-id) and $(domain-id)
	 * placeholders. When cri.check() fails, the error names the vendor in lower case.
	 */
	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();

		cri.username = request.getParameter("mac") != null ? request.getParameter("mac").toUpperCase() : null;
		cri.vendor = AccessServer.Vendor.BLUESOCKET;
		cri.ip = request.getParameter("source");
		cri.server = request.getParameter("controller");
		cri.dst = request.getParameter("destination");
		cri.server_identity = request.getParameter("ssid");
		cri.ssid = request.getParameter("ssid");
		cri.ap_identity = request.getParameter("ap_name");

		cri.site_id = request.getParameter("login_form_id");
		cri.domain = request.getParameter("domain_id");

		if (!cri.check()) {
			throw new ResponseException(requestError(cri.vendor.name()), true);
		}
		log.debug("CP bluesocket redirect: client_mac=" + cri.username + ", wlan="
				+ cri.server_identity + ", ip=" + cri.ip + ", dst='" + cri.dst
				+ "', controller='" + cri.server + "', domain_id=" + cri.domain + ", site_id="
				+ cri.site_id);
		return cri;
	}

	/**
	 * Reuses the first session findRecent returns for this MAC, with a window argument of 3 * 60 =
	 * 180. Otherwise it creates a session whose id is ci's session id or now + "-" + the MAC from
	 * index 9 without colons. For example, now=1000 and AA:BB:CC:DD:EE:FF give "1000-ddeeff",
	 * which needs a MAC of at least 9 characters. Either way the session is saved through update.
	 */
	private Session addSessionCi(Customer cust, ConnectionInfo ci) {
		long now = System.currentTimeMillis();
		List<Session> sess_list = sessionManager.findRecent(ci.getMac(), now,
				3 * 60);

        Session sess;

        if (sess_list.size() == 0) {
            sess = new Session();
            String session_id = Long.toString(now) + "-" + ci.getMac().substring(9).toLowerCase().replace(":",
                    "");
            sess.setId(ci.getSessionId() != null ? ci.getSessionId() : session_id);
            sess.setIp("0.0.0.0");
            sess.setServer(ci.getServer());
            sess.setStartTime(now);
            sess.setMac(ci.getMac());
            sess.setCustomerId(cust.getId());
            sess.updateSocnetFromCust(cust);
            sess.setSiteId(ci.getSite() != null ? ci.getSite() : "");
        } else {
            sess = sess_list.get(0);
        }

        sessionManager.update(sess);

        return sess;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
        // The session is stored before the controller call, so it exists even if registration
        // fails. Its end time is set only after login returns.
        Session sess = addSessionCi(customer, ci);

        WnamProperties replacement = new WnamProperties();
        replacement.setProperty("$(domain-id)", ci.getDomain());
        replacement.setProperty("$(site-id)", ci.getSite());
        replacement.setProperty("$(mac)", ci.getMac());
        replacement.setProperty("$(phone)", ci.getPhone());

        // The controller is looked up by the IP the client arrived with. Its real IP is used when
        // found; otherwise ci.getServer() is passed as is.
        AccessServer as = accessServerManager.findByIp(ci.getServer());
        ResponseEntity<byte[]> ret = login(ci.getIp(), as != null ? as.getRealIp() : ci.getServer(), ci.getDst(),
                replacement);

        sess.setEndTime(System.currentTimeMillis());
        sessionManager.update(sess);
        return ret;
    }
}
