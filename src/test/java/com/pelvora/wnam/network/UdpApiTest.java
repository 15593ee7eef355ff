/*
 * Builds password-signed DHCP commit datagrams by hand, sends them to UDP port 20001 and polls the
 * shared ConnectionInfoCache until a record appears under the packet's MAC. dhcpCommit lays out
 * and signs the packet, put writes its strings, and send delivers it without waiting for a reply.
 * One test checks that a correctly signed record is cached with its IP and hostname; the other
 * checks that a wrongly signed one is dropped.
 */
package com.pelvora.wnam.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvora.wnam.UDPMessage;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The UDP API of WnamApiService on 127.0.0.1:20001, through a plain DatagramSocket. */
class UdpApiTest extends WnamContextTest {

    @Autowired
    private ConnectionInfoCache cic;

    /** A DHCP record (command 1): "commit", server, ip, mac, hostname, signed with the API password. */
    private static byte[] dhcpCommit(byte lastMacByte, String password) {
        // The array starts zero-filled, so each string is padded with zeros. Fields sit after byte
        // 6: action at +0, server at +8, IP at +24, MAC at +28 and hostname at +34.
        byte[] m = new byte[UDPMessage.HEADER_LENGTH + 66];
        m[0] = 1;
        m[1] = 1;
        put(m, 6, "commit");
        put(m, 6 + 8, "net-dhcpd");
        System.arraycopy(new byte[]{10, 12, 0, lastMacByte}, 0, m, 6 + 24, 4);
        System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x12, 0x01, lastMacByte}, 0, m, 6 + 28, 6);
        put(m, 6 + 34, "net-host");
        // The hash is computed while bytes 2 to 5 are still zero, then written big-endian: i=0
        // puts hash>>>24 in m[2] and i=3 puts the lowest byte in m[5].
        long hash = new UDPMessage(m, m.length).calculateHash(password);
        for (int i = 0; i < 4; i++) {
            m[2 + i] = (byte) (hash >>> (24 - 8 * i));
        }
        return m;
    }

    private static void put(byte[] m, int at, String s) {
        // No length check or terminator is written, so a string longer than its slot would run
        // into the next field.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, m, at, b.length);
    }

    private static void send(byte[] m) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(m, m.length, InetAddress.getByName("127.0.0.1"), 20001));
        }
    }

    @Test
    void dhcpCommitIsCachedForTheMac() throws Exception {
        send(dhcpCommit((byte) 0x05, "password"));
        ConnectionInfo ci = null;
        // Polls up to 100 times at 50 ms, about 5 seconds; if nothing arrives, ci or its IP stays
        // null and the assertions below fail.
        for (int i = 0; i < 100 && (ci == null || ci.getIp() == null); i++) {
            Thread.sleep(50);
            ci = cic.getByMac("AA:BB:CC:12:01:05");
        }
        assertEquals("10.12.0.5", ci.getIp());
        assertEquals("net-host", ci.getClientId());
    }

    @Test
    void aMessageSignedWithAnotherPasswordIsIgnored() throws Exception {
        send(dhcpCommit((byte) 0x06, "not-the-password"));
        // a correctly signed one sent after it is handled, so the first had its turn
        send(dhcpCommit((byte) 0x07, "password"));
        for (int i = 0; i < 100 && cic.getByMac("AA:BB:CC:12:01:07") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("10.12.0.7", cic.getByMac("AA:BB:CC:12:01:07").getIp());
        assertNull(cic.getByMac("AA:BB:CC:12:01:06"));
    }
}
