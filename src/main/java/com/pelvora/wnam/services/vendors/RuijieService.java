/*
 * Logs a client into a Ruijie access server through a binary UDP exchange on port 2000, and turns
 * the Ruijie captive-portal redirect into a request record. handleAuth builds a CpRequestItem from
 * the redirect query. The ConnectionInfo-based login resolves the site and access server, reads
 * the redirect delay and stops any active session for the same MAC. It then calls the packet-level
 * login, which sends a request signed with MD5 over the packet plus the portal shared secret. A
 * background thread waits for the reply and answers it through confirmSession on the same socket,
 * while stopSession sends a similarly signed packet to end a session.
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
public class RuijieService implements SessionCloseable, LoginService, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(RuijieService.class);

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private SessionManager sessionManager;

    /**
     * Builds a packet with a 32-byte header and two type-length-value attributes: tag 1 holds the
     * username and tag 2 the RADIUS password. Each length byte counts its own two header bytes.
     * The authenticator field (bytes 16–31) stays zero while MD5 runs over the packet and
     * portal_password, and the digest is then written into it. Returns null when building or
     * sending fails. Otherwise it returns the NAS-login marker for a positive timeout, or a 302 to
     * dst when timeout is zero or less; the reply, handled asynchronously, never changes the
     * result.
     */
    public ResponseEntity<byte[]> login(final String username, final String radius_password, final String portal_password, final String userip, final String server_address, final String dst, final int timeout) {
        try {
            // The size is the 32-byte header plus two attribute headers plus both values (36+u+p),
            // at least 80 because the buffer is reused for the reply; a 12-byte username and
            // 8-byte password give 56, so 80 is used.
            final byte[] content = new byte[Math.max(80, 36 + username.getBytes("UTF-8").length
                    + radius_password.getBytes("UTF-8").length)];
            content[0] = 2;
            content[1] = 3;
            content[2] = 1;
            ByteUtil.setUShort(content, 4, 0);
            // The client address fills bytes 8–11 as four octets, so userip must resolve to an
            // IPv4 address.
            final byte[] ua = InetAddress.getByName(userip).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];
            content[15] = 2;
            // Attributes start right after the 32-byte header and pktLength advances past each
            // one, e.g. 32 → 46 → 56 for a 12-byte username and an 8-byte password.
            int pktLength = 32;
            content[pktLength] = 1;
            final byte[] b_user = username.getBytes("UTF-8");
            final int j_user = b_user.length;
            ByteUtil.setUByte(content, pktLength + 1, j_user + 2);
            System.arraycopy(b_user, 0, content, pktLength + 2, j_user);
            pktLength += j_user + 2;
            content[pktLength] = 2;
            final byte[] b_pass = radius_password.getBytes("UTF-8");
            final int j_pass = b_pass.length;
            ByteUtil.setUByte(content, pktLength + 1, j_pass + 2);
            System.arraycopy(b_pass, 0, content, pktLength + 2, j_pass);
            pktLength += j_pass + 2;
            // Trimming to pktLength makes the digest and the datagram cover exactly the filled
            // bytes, without the zero padding.
            final byte[] requestContent = new byte[pktLength];
            System.arraycopy(content, 0, requestContent, 0, pktLength);
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(requestContent);
            messageDigest.update(portal_password.getBytes());
            final byte[] authenticator = messageDigest.digest();
            System.arraycopy(authenticator, 0, requestContent, 16, 16);
            final DatagramPacket packet = new DatagramPacket(new byte[pktLength], pktLength, InetAddress.getByName(server_address), 2000);
            packet.setLength(pktLength);
            packet.setData(requestContent);
            // The socket is closed here only when sending fails; on success it stays open for the
            // reply thread, which closes it.
            final DatagramSocket socket = new DatagramSocket();
            try {
                socket.setReuseAddress(true);
                // The 10-second timeout bounds the blocking receive below; on timeout the
                // exception is printed and the socket is closed with no confirmation sent.
                socket.setSoTimeout(10000);
                socket.send(packet);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            // The reply lands in the original content buffer, which the request no longer needs
            // once it has been copied into requestContent.
            final DatagramPacket receivePacket = new DatagramPacket(content, content.length);
            // A new single-thread executor per call lets login return without waiting for the
            // reply; shutdown lets that thread end after its one task.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    socket.receive(receivePacket);
                    log.debug("backToRUIJIE receive packet from " + receivePacket.getSocketAddress());
                    confirmSession(portal_password, server_address, userip, socket);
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
        if (timeout > 0) {
            log.debug("backToRUIJIE login, server='" + server_address + "', username=" + username + ", IP=" + userip + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
            return LoginService.SUCCESS_LOGIN_AT_NAS;
        } else {
            final HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Location", dst);
            log.debug("backToRUIJIE login redirect, server='" + server_address + "', username=" + username + ", dst='" + StringUtils.abbreviate(dst, 32) + "'");
            return new ResponseEntity<>((byte[]) null, responseHeaders, HttpStatus.FOUND);
        }
    }

    /**
     * Sends a 38-byte packet: a header with the session's client IP at bytes 8–11 and one
     * attribute at byte 32 with tag 12 and length 6, whose four value bytes stay zero. The MD5
     * authenticator over the packet plus the secret goes into bytes 16–31. The packet goes to
     * getIpOrRealIp on port 2000, no reply is awaited, and 1 is returned even when sending fails.
     */
    @Override
    public int stopSession(AccessServer as, Session s) {
        String portal_password = as.getPassword() == null ? "" : as.getPassword();
        try {
            final byte[] content = new byte[38];
            content[0] = 2;
            content[1] = 5;
            content[2] = 0;
            ByteUtil.setUShort(content, 4, 0);
            final byte[] ua = InetAddress.getByName(s.getIp()).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];
            content[15] = 1;
            content[32] = 12;
            content[33] = 6;
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content);
            messageDigest.update(portal_password.getBytes());
            final byte[] authenticator = messageDigest.digest();
            System.arraycopy(authenticator, 0, content, 16, 16);
            final DatagramPacket packet = new DatagramPacket(new byte[38], 38, InetAddress.getByName(as.getIpOrRealIp()), 2000);
            packet.setLength(38);
            packet.setData(content);
            try (final DatagramSocket socket = new DatagramSocket()) {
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
     * Laid out like the stopSession packet but with different header bytes, and sent to nas_ip
     * port 2000 through the socket that received the server's reply; the socket is closed here and
     * again in the caller's finally block.
     */
    private static void confirmSession(final String portal_password, final String nas_ip, final String ip, final DatagramSocket socket) {
        try {
            final byte[] content = new byte[38];
            content[0] = 2;
            content[1] = 7;
            content[2] = 1;
            ByteUtil.setUShort(content, 4, 0);
            final byte[] ua = InetAddress.getByName(ip).getAddress();
            content[8] = ua[0];
            content[9] = ua[1];
            content[10] = ua[2];
            content[11] = ua[3];
            content[15] = 1;
            content[32] = 12;
            content[33] = 6;
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content);
            messageDigest.update(portal_password.getBytes());
            final byte[] authenticator = messageDigest.digest();
            System.arraycopy(authenticator, 0, content, 16, 16);
            final DatagramPacket packet = new DatagramPacket(new byte[38], 38, InetAddress.getByName(nas_ip), 2000);
            packet.setLength(38);
            packet.setData(content);
            socket.send(packet);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the access server first by the real IP in ci.getServer(), then falls back to the
     * site's configured server, and rejects it unless its type is exactly "Ruijie". The client's
     * MAC becomes the username and captivePortalPass the RADIUS password.
     */
    @Override
    public ResponseEntity<byte[]> login(Customer customer, final ConnectionInfo ci, final String captivePortalPass) throws ResponseException {
        final Site site = this.siteManager.find(ci.getSite());
        if (site == null) {
            throw new ResponseException("Площадка для доступа не найдена", false);
        }
        AccessServer as = this.accessServerManager.findByRealIp(ci.getServer());
        if (as == null) {
            as = this.accessServerManager.find(site.getAccess_server());
        }
        if (as == null) {
            throw new ResponseException("Сервер доступа типа Ruijie не задан для этой площадки", false);
        }
        if (as.getType().equals("Ruijie")) {
            final String coa_attr = as.getRadiusParams().getCoaattr();
            // The delay defaults to 3 and is replaced by the digits after "redirect_delay=" in the
            // CoA attribute string; for "a=1,redirect_delay=15;b=2" the tail "15;b=2" splits at
            // the first non-digit into "15".
            int timeout = 3;
            if (Utils.isData(coa_attr)) {
                final String DLY = "redirect_delay=";
                if (coa_attr.contains(DLY)) {
                    timeout = Utils.parseInt(coa_attr.substring(coa_attr.indexOf(DLY) + DLY.length()).split("\\D", 2)[0]);
                }
            }
            // An active session for the same MAC is stopped before the new login request is sent.
            Session current_sess = sessionManager.findActiveByMac(ci.getMac());
            if (current_sess != null) {
                stopSession(as, current_sess);
            }
            String portal_password = as.getPassword() == null ? "" : as.getPassword();
            // The login packet goes to as.getIp(), while stopSession addresses getIpOrRealIp().
            return login(ci.getMac(), captivePortalPass, portal_password, ci.getIp(), as.getIp(), ci.getDst(), timeout);
        }
        throw new ResponseException("Сервер доступа для площадки - не контроллер/точка доступа Ruijie", false);
    }

    /**
     * Maps the redirect parameters mac, ip, nas-ip, url, ap-mac, ac-name and ssid onto a
     * CpRequestItem, normalizing and upper-casing both MAC addresses; a request failing
     * cri.check() is rejected with a ResponseException.
     */
    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
        cri.vendor = AccessServer.Vendor.RUIJIE;
        cri.ip = request.getParameter("ip");
        cri.server = request.getParameter("nas-ip");
        cri.dst = request.getParameter("url");
        cri.ap_identity = Utils.macAddressNormalize(request.getParameter("ap-mac")).toUpperCase();
        cri.server_identity = request.getParameter("ac-name");
        cri.ssid = request.getParameter("ssid");
        if (!cri.check()) {
            throw new ResponseException(requestError(cri.vendor.name()), true);
        }
        log.debug("CP ruijie redirect: client_mac=" + cri.username + ", ssid=" + cri.ssid + ", ip=" + cri.ip + ", controller='" + cri.server + "', ap=" + cri.ap_identity + ", dst='" + cri.dst + "'");
        return cri;
    }
}
