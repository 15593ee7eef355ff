/*
 * Implements captive-portal login and logout for one access-server type by sending UDP datagrams
 * to port 2000 of the access server. handleAuth turns the redirect's query parameters into a
 * CpRequestItem. login(Customer, ...) later resolves the site and access server, reads a redirect
 * delay, and passes the client MAC, portal password and server secret to the low-level login,
 * which builds and signs a packet. stopSession sends a similar signed packet to end a client's
 * session. Both packets share one layout: a 16-byte header with the client IPv4 address at bytes 8
 * to 11 and an attribute count at byte 15, then a 16-byte MD5 authenticator, then
 * type-length-value attributes.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.SiteManager;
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
public class DCNService implements SessionCloseable, LoginService, AuthHandler {
    private final Logger log = LoggerFactory.getLogger(DCNService.class);
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AccessServerManager accessServerManager;

    /**
     * Sends the signed login packet. If it was sent, returns SUCCESS_LOGIN_AT_NAS when timeout is
     * positive, or a 302 redirect to dst otherwise. Any exception while building or sending
     * returns null. The reply is read on a background thread and never affects the result.
     */
    public ResponseEntity<byte[]> login(String username, String radius_password, String portal_password, String userip,
            String server_address, String dst, int timeout) {

        try {
            // Sized for 32 bytes of header and authenticator plus two attributes with 2 header
            // bytes each, and at least 80 bytes because the same array later receives the reply.
            // For example, a 17-byte MAC and an 8-byte password give max(80, 61) = 80.
            byte[] content = new byte[Math.max(80, 36 + username.getBytes(StandardCharsets.UTF_8).length
                    + radius_password.getBytes(StandardCharsets.UTF_8).length)];
            content[0] = 0x2;
            content[1] = 0x3;
            content[2] = 1;

            // Bytes 4-5 are written as zero, and the other header bytes not set here also stay
            // zero.
            ByteUtil.setUShort(content, 4, 0);

            // User Address
            byte[] ua = InetAddress.getByName(userip).getAddress();
            // Only four address bytes are copied, which fits an IPv4 client address.
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];

            // Attribute count; user name follows
            content[15] = 0x2;
            int pktLength = 16 + 16; // head(16) + authenticator(16)

            content[pktLength] = 0x1; // Attribute type
            byte[] b_user = username.getBytes(StandardCharsets.UTF_8);
            int j_user = b_user.length;
            ByteUtil.setUByte(content, pktLength + 1, j_user + 2); // Attribute len (user length + 2)
            System.arraycopy(b_user, 0, content, pktLength + 2, j_user); // Attribute value (user)

            // Moves past the user-name attribute. In the 17-byte MAC example, pktLength goes from
            // 32 to 51, and after the password attribute it reaches 61.
            pktLength += (j_user + 2);

            // User Password
            content[pktLength] = 0x2; // Attribute type
            byte[] b_pass = radius_password.getBytes(StandardCharsets.UTF_8);
            int j_pass = b_pass.length;
            ByteUtil.setUByte(content, pktLength + 1, j_pass + 2); // Attribute len (password length + 2)
            System.arraycopy(b_pass, 0, content, pktLength + 2, j_pass); // Attribute value (password)

            pktLength += (j_pass + 2);

            // Trims to the bytes actually used, so neither the digest nor the datagram includes
            // the spare tail of content.
            byte[] content2 = new byte[pktLength];
            System.arraycopy(content, 0, content2, 0, pktLength);

            // The authenticator is MD5 over the packet while bytes 16-31 are still zero, followed
            // by the portal password in the platform default charset. It must be computed before
            // those bytes are filled; doing it afterwards would hash different bytes.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content2);
            messageDigest.update(portal_password.getBytes());

            byte[] authenticator = messageDigest.digest();

            System.arraycopy(authenticator, 0, content2, 16, 16);

            // setData replaces the placeholder buffer, so the datagram carries content2 to port
            // 2000 of server_address.
            DatagramPacket packet = new DatagramPacket(new byte[pktLength], pktLength, InetAddress.getByName(server_address), 2000);
            packet.setLength(pktLength);
            packet.setData(content2);

            DatagramSocket socket = new DatagramSocket();
            // If the send fails, the socket is closed here, because the receiving task that would
            // normally close it is never started.
            try {
                socket.setReuseAddress(true);
                socket.send(packet);
            } catch (IOException e) {
                socket.close();
                throw e;
            }

            // A timeout of zero or less still waits one second for a reply. For example, 3 gives
            // 3000 ms.
            socket.setSoTimeout(Math.max(timeout, 1) * 1000);
            // The reply overwrites the original content buffer, which the request no longer needs.
            DatagramPacket receivePacket = new DatagramPacket(content, content.length);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The task waits for one reply, logs its sender and closes the socket in every case.
            // shutdown lets the executor thread end after this task, and login returns without
            // waiting for it.
            executor.execute(() -> {
                try {
                    socket.receive(receivePacket);
                    log.debug("backToDCN receive packet from " + receivePacket.getSocketAddress());
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    socket.close();
                }
            });
            executor.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // With a positive delay the method returns SUCCESS_LOGIN_AT_NAS and no redirect. With zero
        // or less, the browser is sent a 302 straight to the original destination.
        if (timeout > 0) {
            log.debug("backToDCN login, server='" + server_address + "', username=" + username + ", IP=" + userip + ", dst='" + StringUtils.abbreviate(dst, 32)  + "'");
            return SUCCESS_LOGIN_AT_NAS;
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", dst);

        log.debug("backToDCN login redirect, server='" + server_address + "', username=" + username + ", dst='" + StringUtils.abbreviate(dst, 32)  + "'");
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * Sends a 38-byte signed logout packet for the session's client IP to as.getIpOrRealIp() and
     * always returns 1, even if building or sending failed. No reply is read.
     */
    @Override
    public int stopSession(AccessServer as, Session s) {
        String portal_password = as.getPassword() == null ? StringUtils.EMPTY : as.getPassword();
        try {
            // 38 = 16-byte header + 16-byte authenticator + one attribute of type 0xc and length
            // 6, whose four value bytes stay zero.
            byte[] content = new byte[38];

            content[0] = 0x2;
            content[1] = 0x5;
            content[2] = 0;

            ByteUtil.setUShort(content, 4, 0);

            // User Address
            byte[] ua = InetAddress.getByName(s.getIp()).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];

            content[15] = 0x1;

            content[32 + 0] = 0xc;
            content[32 + 1] = 0x6;

            // As in login, the digest covers the packet with a zero authenticator followed by the
            // portal password, and the result is then written into bytes 16-31.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content);
            messageDigest.update(portal_password.getBytes());

            byte[] authenticator = messageDigest.digest();

            System.arraycopy(authenticator, 0, content, 16, 16);

            DatagramPacket packet = new DatagramPacket(new byte[38], 38, InetAddress.getByName(as.getIpOrRealIp()), 2000);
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

    /**
     * Looks up the site from the connection, then prefers the access server whose real IP equals
     * the connection's server and falls back to the site's configured server. Only a server of
     * type "DCN" is used; any other type raises ResponseException.
     */
    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        Site site = siteManager.find(ci.getSite());
        if (site == null)
            throw new ResponseException("Площадка для доступа не найдена", false);
        AccessServer as = accessServerManager.findByRealIp(ci.getServer());
        if (as == null)
            as = accessServerManager.find(site.getAccess_server());
        if (as == null)
            throw new ResponseException("Сервер доступа типа DCN не задан для этой площадки", false);
        if (as.getType().equals("DCN")) {
            String coa_attr = as.getRadiusParams().getCoaattr();
            // Defaults to 3 seconds, replaced by the digits after redirect_delay= in the CoA
            // attribute string. For example, "x;redirect_delay=5;y" gives the substring "5;y",
            // which is split at the first non-digit into "5".
            int timeout = 3;
            if (Utils.isData(coa_attr)) {
                final String DLY = "redirect_delay=";
                if (coa_attr.contains(DLY))
                    timeout = Utils.parseInt(coa_attr.substring(coa_attr.indexOf(DLY) + DLY.length()).split("\\D", 2)[0]);
            }
            String portal_password = as.getPassword() == null ? StringUtils.EMPTY : as.getPassword();
            // The client MAC is used as the user name and the captive-portal password as the
            // RADIUS password, while the server's own password signs the packet sent to
            // as.getIp().
            return login(ci.getMac(), captivePortalPass, portal_password, ci.getIp(), as.getIp(), ci.getDst(), timeout);
        }

        throw new ResponseException("Сервер доступа для площадки - не контроллер/точка доступа DCN", false);
    }

    /**
     * Builds the request item from the redirect's query string. The ssid parameter fills both
     * server_identity and ssid, and a failed check() raises ResponseException flagged true.
     */
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.username = Utils.macAddressNormalize(request.getParameter("usermac")).toUpperCase();
        cri.vendor = AccessServer.Vendor.DCN;
        cri.ip = request.getParameter("wlanuserip");
        cri.server = request.getParameter("wlanacip");
        cri.dst = request.getParameter("srcurl");
        cri.server_identity = request.getParameter("ssid");
        cri.ssid = request.getParameter("ssid");
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }

        // The controller logged is domain when set, otherwise the server address; this method
        // itself sets neither domain nor site_id.
        log.debug("CP dcn redirect: client_mac=" + cri.username + ", ssid=" + cri.server_identity + ", ip=" + cri.ip
                + ", dst='" + cri.dst + "', controller='" + (cri.domain == null ? cri.server : cri.domain) + (cri.site_id != null ? "', location=" + cri.site_id : "'"));
        return cri;
    }
}
