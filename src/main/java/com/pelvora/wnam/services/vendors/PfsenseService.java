/*
 * Serves the PFSENSE access server. handleAuth turns the portal's redirect parameters into a
 * CpRequestItem. The login methods answer with an HTML page whose script auto-posts the client's
 * MAC and the portal password back to the access server's login address. getDHCPUser fetches the
 * DHCP leases page through a curl child process run by callPfsense and cuts a name out of the row
 * holding a given MAC. The session-closing methods only log and return 0, and the class keeps no
 * state besides its logger.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class PfsenseService implements SessionCloseable, LoginService, AuthHandler {
    private final Logger log = LoggerFactory.getLogger(PfsenseService.class);

    /**
     * Builds an HTML page whose inline script submits a hidden form to server_address as soon as
     * the page loads, so the browser itself posts auth_user, auth_pass, redirurl and accept. The
     * form action, password and destination are HTML-escaped; a null one is concatenated as the
     * text null.
     */
    public ResponseEntity<byte[]> login(String username, String password, String server_address, String dst){
        String response = "<html><title>WNAM Hotspot login redirect</title><head>"+
                "<meta http-equiv='pragma' content='no-cache'><meta http-equiv='expires' content='-1'>"+
                "</head><body>"+
                "\n<form name=login action='" + escapeHtml(server_address) + "' method=post autocomplete=off>" +
                "<input type=hidden name=auth_user value=" + username + ">" +
                "<input type=hidden name=auth_pass value='" + escapeHtml(password) + "'>" +
                "<input type=hidden name=redirurl value='" + escapeHtml(dst) + "'>" +
                "<input type=hidden name=accept value='Continue'>" +
                "</form>\n" +
                "<script type='text/javascript'><!--\n" +
                " document.login.submit();\n" +
                "//--></script>"+
                "</body></html>";


        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        // The content length comes from the UTF-8 bytes rather than the string length, so
        // non-ASCII characters in the password or URL are counted correctly.
        final byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);
        // dst is cut to at most 32 characters, ellipsis included, and the password is written to
        // the log only as ***.
        log.debug("backToPfsense login len=" + data.length + ", server='" + server_address +
                "', username=" + username + ", password=***, dst='" + StringUtils.abbreviate(dst, 32) + "'");
        return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);
    }

    // Escapes a value placed into an HTML attribute; null stays null
    private static String escapeHtml(String value) {
        return value != null ? HtmlUtils.htmlEscape(value) : null;
    }

    /**
     * Fetches the DHCP leases page with the given credentials and returns the text of the first
     * listr cell after the MAC. It returns null when the page can't be fetched or any marker is
     * missing. For example, in aa:bb:cc:dd:ee:ff</td><td class="listr">laptop&nbsp; the result is
     * laptop.
     */
    public static String getDHCPUser(String login, String password, String ip, String mac) {
        // ip is used as given, so it may carry a scheme and a port; curl assumes http when no
        // scheme is present.
        final String url = ip + "/status_dhcp_leases.php";
        final String s = callPfsense(login, password, url);
        try {
            // callPfsense returns null on failure, and requireNonNull turns that into an exception
            // caught below. The MAC is lowercased and indexOf is case-sensitive, so it only
            // matches a page that lists the MAC in lower case.
            int j = Objects.requireNonNull(s).indexOf(mac.toLowerCase());
            if (j == -1)
                return null;
            int jj = s.indexOf("<td class=\"listr\">", j);
            if (jj == -1)
                return null;
            int jjj = s.indexOf("&nbsp;", jj);
            if (jjj == -1)
                return null;
            // 18 is the length of the <td class="listr"> marker, so the substring starts right
            // after that tag and ends at the next &nbsp;. An empty cell yields null.
            final String ss = s.substring(jj + 18, jjj);
            if (ss.length() <= 0)
                return null;
            return ss;
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public int stopSession(final AccessServer as, final Session session) {
        // Only logs, and only when the access server has a login; nothing is sent to the device
        // and 0 is returned on every path.
        if (!StringUtils.isEmpty(as.getLogin())) {
            String ip = session != null ? session.getIp() : null;
            log.debug("stopSession at NAS IP=" + as.getIpOrRealIp() + ", with IP=" + ip);
        }
        return 0;
    }

    @Override
    public int flushSessions(final AccessServer as) {
        if (as.getLogin() != null && !"".equals(as.getLogin())) {
            String ip = as.getIpOrRealIp();
            log.debug("stopAllSessions at NAS IP=" + ip);
        }
        return 0;
    }
    /**
     * Runs curl as a child process for a GET with basic auth, reads its whole standard output and
     * rejoins the lines with the platform line separator. Any failure, including a missing curl
     * binary, returns null, and the finally block destroys the process on every path.
     */
    private static String callPfsense(final String login, final String password, final String url) {
        Process p = null;
        try {
            p = new ProcessBuilder("/usr/bin/curl",
                    "-X", "GET", "-k", "-u", login + ":" + password, url)
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append(System.getProperty("line.separator"));
                }
                return builder.toString();
            }
        } catch (Exception x) {
            return null;
        } finally {
            if (p != null)
                p.destroy();
        }
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, final ConnectionInfo ci, String captivePortalPass) {
        // The client's MAC is passed as the portal username, together with the connection's server
        // and original destination.
        return login(ci.getMac(), captivePortalPass, ci.getServer(), ci.getDst());
    }
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) {
        CpRequestItem cri = new CpRequestItem();
        // The portal username is the client MAC, normalized and then uppercased.
        cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
        cri.vendor = AccessServer.Vendor.PFSENSE;
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("server-address");
        cri.dst = request.getParameter("dst");
        // This redirect carries no AP identity, so the field is set to an empty string rather than
        // left null.
        cri.ap_identity = "";
        cri.site_id = request.getParameter("site-id");
        log.debug("CP pfsense clicked: username=" + cri.username +
                ", ip=" + cri.ip + ", dst='" + cri.dst + "', server_address=" + cri.server +
                (cri.site_id != null ? ", location=" + cri.site_id : ""));
        return cri;
    }
}
