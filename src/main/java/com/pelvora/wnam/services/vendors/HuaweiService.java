/*
 * Handles Huawei captive portals. handleAuth parses the controller's redirect query. login
 * resolves the site and a server of type "Huawei", stops any active session for the MAC, and sends
 * a UDP login packet to port 2000 of the controller. stopSession sends a shorter UDP packet for
 * the session's IP to the same port. Both packets carry a shared static serial number at offset 4
 * and an MD5 authenticator at offsets 16–31, computed over the packet with that field still zero
 * followed by the access-server password. The CoA attribute string can override both the redirect
 * delay and the controller address.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.ByteUtil;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class HuaweiService implements SessionCloseable, LoginService, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(HuaweiService.class);

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private SessionManager sessionManager;

    /**
     * The counter is shared by every instance and by both packet builders. nextSerial is
     * synchronized so concurrent requests get distinct values. Past 32767 it wraps to negative
     * values under Java short arithmetic.
     */
    private static short serial = 1;

    private static synchronized short nextSerial() {
        return serial++;
    }

    private static String attrValue(String attrs, String key) {
        String v = attrs.substring(attrs.indexOf(key) + key.length());
        int end = 0;
        while (end < v.length() && (Character.isLetterOrDigit(v.charAt(end))
                || v.charAt(end) == '.' || v.charAt(end) == ':' || v.charAt(end) == '-'))
            end++;
        return v.substring(0, end);
    }

    public ResponseEntity<byte[]> login(String username, String radius_password, String portal_password,
                                        String userip, String server_address, String dst, int timeout) {

        try {

            // Sizes the buffer for a 32-byte header plus two attributes, each with 2 bytes of tag
            // and length. At least 80 bytes are allocated because the same array later receives
            // the reply. For example, a 17-character MAC and an 8-byte password need 61 bytes, so
            // 80 are allocated.
            byte[] content = new byte[Math.max(80, 36 + username.getBytes(StandardCharsets.UTF_8).length
                    + radius_password.getBytes(StandardCharsets.UTF_8).length)];

            content[0] = 2;
            content[1] = 3;
            content[2] = 1;

            // Each login packet takes the next shared serial.
            ByteUtil.setUShort(content, 4, nextSerial());

            // The four bytes of the client's IPv4 address fill offsets 8–11.
            byte[] ua = InetAddress.getByName(userip).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];

            content[15] = 2;

            int pktLength = 32;

            // The first attribute, tagged 1, holds the UTF-8 username. Its length byte counts the
            // two header bytes, so a 17-byte MAC gives 19.
            content[pktLength] = 1;
            byte[] b_user = username.getBytes(StandardCharsets.UTF_8);
            int j_user = b_user.length;
            ByteUtil.setUByte(content, pktLength + 1, j_user + 2);
            System.arraycopy(b_user, 0, content, pktLength + 2, j_user);

            pktLength += j_user + 2;

            // The second attribute, tagged 2, follows immediately and holds the password in the
            // same layout.
            content[pktLength] = 2;
            byte[] b_pass = radius_password.getBytes(StandardCharsets.UTF_8);
            int j_pass = b_pass.length;
            ByteUtil.setUByte(content, pktLength + 1, j_pass + 2);
            System.arraycopy(b_pass, 0, content, pktLength + 2, j_pass);

            pktLength += j_pass + 2;

            // Trimming to pktLength keeps the unused zero tail of the buffer out of both the
            // digest and the sent datagram.
            byte[] content2 = new byte[pktLength];
            System.arraycopy(content, 0, content2, 0, pktLength);

            // The digest runs while offsets 16–31 are still zero, then overwrites them. The portal
            // password is encoded with the platform default charset, unlike the UTF-8 attributes.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content2);
            messageDigest.update(portal_password.getBytes());
            byte[] authenticator = messageDigest.digest();

            System.arraycopy(authenticator, 0, content2, 16, 16);

            // The datagram's initial buffer is only a placeholder; setData swaps in the finished
            // packet.
            DatagramPacket packet = new DatagramPacket(new byte[pktLength], pktLength, InetAddress.getByName(server_address), 2000);
            packet.setLength(pktLength);
            packet.setData(content2);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setReuseAddress(true);
                // The receive timeout is at least one second, so a timeout of 0 still waits 1
                // second for the reply.
                socket.setSoTimeout(Math.max(timeout, 1) * 1000);
                socket.send(packet);
            } catch (IOException e) {
                // The socket is closed before rethrowing; the outer catch then makes login return
                // null.
                socket.close();
                throw e;
            }

            // The reply is read into the original content buffer, which is why it was sized to at
            // least 80 bytes.
            DatagramPacket receivePacket = new DatagramPacket(content, content.length);

            // The reply is awaited on a separate single thread, so the HTTP response returns
            // without waiting. The task closes the socket after a reply or a receive timeout. Only
            // the sender's address is logged; the reply's contents are not inspected.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    socket.receive(receivePacket);
                    log.debug("backToHUAWEI receive packet from "
                            + receivePacket.getSocketAddress());
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    socket.close();
                }
            });
            // shutdown lets the queued receive task run to completion and then ends the executor's
            // thread.
            executor.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // A positive timeout returns SUCCESS_LOGIN_AT_NAS. A zero or negative timeout instead
        // answers with a 302 redirect straight to the client's original destination.
        if (timeout > 0) {
            log.debug("backToHUAWEI login, server='" + server_address + "', username=" + username +
                    ", IP=" + userip + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
            return SUCCESS_LOGIN_AT_NAS;
        } else {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", dst);
            log.debug("backToHUAWEI login redirect, server='" + server_address + "', username=" + username +
                    ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
    }

    @Override
    public int stopSession(AccessServer as, Session s) {
        String portal_password = as.getPassword() == null
                ? ""
                : as.getPassword();

        try {
            byte[] content = new byte[38];

            content[0] = 0x02;
            content[1] = 0x05;

            content[2] = 0;

            ByteUtil.setUShort(content, 4, nextSerial());

            byte[] ua = InetAddress.getByName(s.getIp()).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];

            content[15] = 1;

            content[32] = 12;
            content[33] = 6;

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The digest covers all 38 bytes while offsets 16–31 are zero, plus the password
            // bytes, mirroring login.
            messageDigest.update(content);
            messageDigest.update(portal_password.getBytes());
            byte[] authenticator = messageDigest.digest();

            System.arraycopy(authenticator, 0, content, 16, 16);

            DatagramPacket packet = new DatagramPacket(
                    new byte[38],
                    38,
                    InetAddress.getByName(as.getIpOrRealIp()),
                    2000);
            packet.setLength(38);
            packet.setData(content);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;
    }

    @Override
    public int flushSessions(AccessServer server) {
        return 0;
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, final ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        Site site = siteManager.find(ci.getSite());
        if (site == null)
            throw new ResponseException("Площадка для доступа не найдена", false);

        // Looks the server up by the real IP in ci.getServerIdentity(), which handleAuth fills
        // from the AC-IP parameter. If nothing matches, the site's configured access server is
        // used.
        AccessServer as = accessServerManager.findByRealIp(ci.getServerIdentity());
        if (as == null)
            as = accessServerManager.find(site.getAccess_server());
        if (as == null)
            throw new ResponseException("Сервер доступа типа Huawei не задан для этой площадки", false);

        if (as.getType().equals("Huawei")) {

            String coa_attr = as.getRadiusParams().getCoaattr();
            int timeout = 3;
            String as_ip = as.getIp();
            if (Utils.isData(coa_attr)) {
                final String DLY = "redirect_delay=";
                if (coa_attr.contains(DLY)) {
                    timeout = Utils.parseInt(attrValue(coa_attr, DLY));
                }
                final String PIP = "portal_ip=";
                if (coa_attr.contains(PIP)) {
                    as_ip = attrValue(coa_attr, PIP);
                }
            }

            // Any active session for the same MAC is stopped by this class's own stopSession
            // before the new login packet is sent.
            Session current_sess = sessionManager.findActiveByMac(ci.getMac());
            if (current_sess != null)
                stopSession(as, current_sess);

            String portal_password = as.getPassword() == null
                    ? ""
                    : as.getPassword();
            return login(
                    ci.getMac(), captivePortalPass,
                    portal_password,
                    ci.getIp(), as_ip,
                    ci.getDst(), timeout);

        } else {
            throw new ResponseException("Сервер доступа для площадки - не контроллер/точка доступа Huawei", false);
        }
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.username = Utils.macAddressNormalize(request.getParameter("user-mac")).toUpperCase();
        cri.ip = request.getParameter("user-ipaddress");
        // A loopback user IP from the controller is replaced by the address Utils.getIpFromRequest
        // takes from the request.
        if ("127.0.0.1".equals(cri.ip))
            cri.ip = Utils.getIpFromRequest(request);
        cri.vendor = AccessServer.Vendor.HUAWEI;
        // server takes the controller's sysname, server_identity its AC-IP and server_identity2
        // the SSID. login's server lookup relies on server_identity.
        cri.server = request.getParameter("sysname");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("AP-MAC")) + " [" + request.getParameter("ssid") + "]";
        cri.server_identity2 = request.getParameter("ssid");
        cri.ssid = request.getParameter("ssid");
        cri.server_identity = request.getParameter("AC-IP");
        cri.dst = request.getParameter("redirect-url");
        // A failed check() aborts with a ResponseException carrying requestError's text for the
        // vendor name "HUAWEI".
        if (!cri.check())
            throw new ResponseException(requestError(cri.vendor.name()), true);

        log.debug("CP huawei redirect: mac=" + cri.username + ", ip=" + cri.ip + ", ap=" + cri.ap_identity + ", server=" + cri.server + ", " + cri.server_identity);
        return cri;
    }


}
