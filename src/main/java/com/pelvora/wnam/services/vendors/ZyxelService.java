/*
 * Handles the Zyxel captive-portal flow in three redirect styles, told apart by which query
 * parameter is present: apurl, usermac, or uag_mac for the UAG gateway. handleAuth fills a
 * CpRequestItem for the matching style. login later picks the answer page by whether the
 * connection carries a domain, which only the UAG style sets, from mp_idx. Two SSH helpers look up
 * the MAC for a client IP, one from the DHCP binding table and one from the CAPWAP station list;
 * each returns null when nothing is found or the SSH call fails.
 */
package com.pelvora.wnam.services.vendors;

import com.jcabi.ssh.Shell;
import com.jcabi.ssh.SshByPassword;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.DhcpEntry;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
public class ZyxelService implements LoginService, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(ZyxelService.class);

    /**
     * Logs in over SSH on port 22 with the server's stored credentials and runs a DHCP binding
     * query for the one IP. Returns null when the IP, login or password is empty, when the server
     * is null, when the output is 20 characters or shorter, or on an SSH IOException.
     */
    public DhcpEntry getDhcpLease(AccessServer as, String ip) {
        DhcpEntry e = null;

        if(!"".equals(ip) && as != null && !"".equals(as.getLogin()) && !"".equals(as.getPassword())) {
            try {
                Shell shell = new SshByPassword(as.getIpOrRealIp(), 22, as.getLogin(), as.getPassword());
                String stdout = new Shell.Plain(shell).exec("show ip dhcp binding " + ip);
                if (stdout.length() > 20) {
                    e = new DhcpEntry();
                    e.setIp(ip);

                    String[] ss = stdout.split("[\\r\\n]+");
                    for (String s : ss) {
                        if (s.contains("client hostname")) {
                            // Values are read from a fixed column: everything from character 18 on
                            // is the value, and double quotes are removed from the host name.
                            e.setClientId(s.substring(18).replace("\"",""));
                        } else if (s.contains("hardware address")) {
                            e.setMac(Utils.macAddressNormalize(s.substring(18)));
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return e;
    }

    /**
     * Answer for the non-UAG styles. The page shows a countdown and follows the meta refresh to
     * the destination after 3 seconds. Meanwhile the script tag makes the browser send a GET to
     * the server URL from the redirect, carrying MAC, password, client IP, controller IP and
     * mpIdx.
     */
    public ResponseEntity<byte[]> login(ConnectionInfo ci, String password) {
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<link href='/css/sms.css' rel='stylesheet'>" +
                "<meta http-equiv='refresh' content=\"3;URL='" + escape(ci.getDst()) + "'\"></head>" +
                "<body style='background-color: #eee;'><div><img style='position: absolute; width: 300px; height: 300px; " +
                "left: 50%; top: 50%; margin-left: -150px; margin-top: -150px;' src='/images/countdown-5-gray.gif'/></div>" +
                "<script src='" + escape(ci.getServer()) + "?username=" + escape(ci.getMac()) + "&password=" + escape(password) + "&client_ip=" + escape(ci.getIp())
                + "&ac_ip=" + escape(ci.getServerIdentity()) + "&mpIdx=" + escape(ci.getServerIdentity2()) + "''></script></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);

        // Only the first 32 characters of the destination go to the log.
        log.debug("backToZyxel login len=" + data.length +
                ", server='" + ci.getServer() +
                "', username=" + ci.getMac() +
                ", client_ip=" + ci.getIp() +
                ", ac_ip=" + ci.getServerIdentity() +
                ", dst='" + StringUtils.abbreviate(ci.getDst(), 32) + "'"
        );
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.vendor = AccessServer.Vendor.ZYXEL;

        // Order matters: a request carrying both apurl and usermac is treated as the apurl style
        // because that branch is tested first.
        if (request.getParameter("apurl") != null) {
            // A non-empty error_num rejects the request before any field is read.
            if (!StringUtils.isEmpty(request.getParameter("error_num"))) {
                throw new ResponseException("Ошибка авторизации (zyxel/nebula)", true);
            }
            cri.ip = request.getParameter("userip");
            cri.server = request.getParameter("apurl");
            cri.dst = "";
            cri.server_identity = request.getParameter("apip");
            cri.ap_identity = request.getParameter("apmac").toUpperCase();
            cri.username = request.getParameter("usermac").toUpperCase();
            cri.ssid = request.getParameter("ssid_name");
        } else if (request.getParameter("usermac") != null) {
            cri.ip = request.getParameter("userip");
            cri.server = request.getParameter("gw_addr") + "/" + request.getParameter("cgi_str");
            cri.dst = "";
            cri.server_identity = request.getParameter("ac_ip");
            // mpIdx is kept as server_identity2 so that login can send it back as mpIdx.
            cri.server_identity2 = request.getParameter("mpIdx");
            cri.ap_identity = request.getParameter("apmac");
            cri.username = request.getParameter("usermac");
        } else if (request.getParameter("uag_mac") != null) {       // UAG gateway
            // The UAG style takes the client IP from the request itself rather than from a
            // parameter.
            cri.ip = Utils.getIpFromRequest(request);
            // gw_addr and auth_path are joined with no separator, so auth_path has to supply its
            // own leading slash.
            cri.server = request.getParameter("gw_addr") + request.getParameter("auth_path");
            cri.dst = request.getParameter("original_url");
            cri.server_identity = request.getParameter("gw_addr");
            cri.ap_identity = request.getParameter("uag_mac");
            // mp_idx is stored as the domain, and a non-empty domain is what later sends login to
            // loginUag.
            cri.domain = request.getParameter("mp_idx");
            cri.username = request.getParameter("client_mac");
        }
        else {
            // None of the three marker parameters is present, so the request is rejected with the
            // flag false.
            throw new ResponseException("Ошибка обработки запроса (zyxel/unknown)", false);
        }

        // ip, username and server_identity must be non-null; ap_identity and the other fields may
        // be missing.
        if (cri.ip != null && cri.username != null && cri.server_identity != null) {
            log.debug("CP zyxel redirect: IP=" + cri.ip + ", MAC=" + cri.username +
                    ", Server='" + cri.server_identity + "', AP='" + cri.ap_identity + "'");
            return cri;
        }
        throw new ResponseException(requestError(cri.vendor.name()), true);
    }

    /**
     * Answer for the UAG style: an auto-submitted POST form to the gateway URL, carrying the MAC
     * as username, the password, the original destination and mp_idx, all HTML-escaped.
     */
    private ResponseEntity<byte[]> loginUag(ConnectionInfo ci, String password) {
        String response = "<html><title>WNAM Hotspot login redirect</title><head>" +
                "<meta http-equiv='pragma' content='no-cache'>" +
                "<meta http-equiv='expires' content='-1'></head><body>\n" +
                "<form name=login action='" + escape(ci.getServer()) + "' method=post autocomplete=off>" +
                "<input type=hidden name=username value='" + escape(ci.getMac()) +
                "'><input type=hidden name=password value='" + escape(password) + "'>" +
                "<input type=hidden name=dst value='" + escape(ci.getDst()) + "'>" +
                "<input type=hidden name=mp_idx value='" + escape(ci.getDomain()) + "'>" +
                "</form>\n" +
                "<script type='text/javascript'><!--\n" +
                " document.login.submit();\n//--></script></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        responseHeaders.setContentLength(data.length);

        log.debug("backToZyxelUag login len=" + data.length +
                ", server='" + ci.getServer() +
                "', username=" + ci.getMac() +
                ", dst='" + StringUtils.abbreviate(ci.getDst(), 32) + "'"
        );
        return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);
    }

    private static String escape(String value) {
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }

    /**
     * Uses the same SSH access and guards as getDhcpLease, but lists every CAPWAP station and
     * returns the first one whose IP field equals ip exactly, with only IP and MAC set.
     */
    public DhcpEntry getCapwapInfo(AccessServer as, String ip) {
        DhcpEntry e = null;

        if(!"".equals(ip) && as != null && !"".equals(as.getLogin()) && !"".equals(as.getPassword())) {
            try {
                Shell shell = new SshByPassword(as.getIpOrRealIp(), 22, as.getLogin(), as.getPassword());
                String stdout = new Shell.Plain(shell).exec("show capwap station all");
                if (stdout.length() > 20) {
                    int end;
                    // each station is a block starting with "index: "
                    for (int start = stdout.indexOf("index: ");
                         start != -1;
                         start = stdout.indexOf("index: ", end))
                    {
                        // A block runs from one "index: " to the next, or to the end of the output
                        // for the last one; searching from start + 1 skips the match at start
                        // itself. The next iteration begins at end, so blocks never overlap, and
                        // the loop stops once end reaches the output length.
                        end = stdout.indexOf("index: ", start + 1);
                        if(end == -1) end = stdout.length();
                        String block = stdout.substring(start, end);
                        String[] ss = block.split("[\\r\\n]+");

                        String b_ip = null;
                        String b_mac = null;
                        for (String s : ss) {
                            // Limit 2 splits only at the first colon, so a MAC keeps its own
                            // colons: "MAC address: 00:11:22:33:44:55" gives key MAC address and
                            // value 00:11:22:33:44:55.
                            String[] kv = s.split(":", 2);
                            if (kv.length == 2) {
                                String k = kv[0].trim();
                                String v = kv[1].trim();
                                if(k.equals("IP")) {
                                    b_ip = v;
                                } else if(k.equals("MAC address")) {
                                    b_mac = v;
                                }
                            }
                        }
                        // A block lacking either an IP or a MAC line never matches, and the first
                        // match ends the search.
                        if(b_ip != null && b_mac != null && b_ip.equals(ip)) {
                            e = new DhcpEntry();
                            e.setIp(b_ip);
                            e.setMac(Utils.macAddressNormalize(b_mac));
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if(e != null) {
            log.debug("getCapwapInfo IP=" + e.getIp() + ", MAC=" + e.getMac());

        }

        return e;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
        // An empty or null domain means a non-UAG redirect and gets the script-tag page; any other
        // domain gets the UAG form. The customer argument is unused.
        return StringUtils.isEmpty(ci.getDomain()) ?
                login(ci, captivePortalPass) : loginUag(ci, captivePortalPass);
    }
}
