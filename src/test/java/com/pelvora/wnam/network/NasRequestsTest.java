/*
 * Each test starts a TinyRadius RadiusServer on loopback whose handlers put every
 * Disconnect-Request and Accounting-Request they get into the received queue and acknowledge it.
 * The tests then make the application send something and poll that queue. One test resets a
 * session through /wnam/sessions/stop and checks both the Disconnect and the CoA success counter.
 * Another submits a SORM Start copy to a destination pointing at the server's accounting port. A
 * third calls each vendor's login service with an unresolvable client address and expects null.
 */
package com.pelvora.wnam.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.documents.SormDestination;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SormDestinationManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.SormService;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.vendors.VendorService;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

/**
 * Requests WNAM sends to a network access server: a Disconnect on a session reset (Cisco WLC via
 * RadiusClient) and the SORM-2 accounting copy. The NAS is TinyRadius' RadiusServer in-process on
 * free ports of 127.0.0.1, as stubs/nas does for a run.
 */
class NasRequestsTest extends WnamContextTest {

    @Autowired
    private AccessServerManager servers;
    @Autowired
    private SessionManager sessions;
    @Autowired
    private CustomerManager customers;
    @Autowired
    private SiteManager sites;
    @Autowired
    private SormDestinationManager destinations;
    @Autowired
    private SormService sorm;
    @Autowired
    private WnamRadiusService radius;

    /**
     * Filled by the server's threads and read by the test thread; the blocking queue lets poll
     * wait up to 5 s for a packet.
     */
    private final BlockingQueue<RadiusPacket> received = new LinkedBlockingQueue<>();
    private RadiusServer nas;
    private int port;

    @BeforeEach
    void startNas() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket closes right away so the
        // server can bind that port, and accounting uses the port above it.
        try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = a.getLocalPort();
        }
        // Answers every client with the same "secret" that the access server and SORM destination
        // below are given, and knows no user passwords.
        nas = new RadiusServer() {
            public String getSharedSecret(InetSocketAddress client) {
                return "secret";
            }

            public String getUserPassword(String userName) {
                return null;
            }

            // Each accounting request is recorded, then answered with its own identifier so the
            // sender can match and count the response.
            public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) {
                received.add(request);
                return new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE, request.getPacketIdentifier());
            }

            // Disconnect-Request is caught here, before the default handling, recorded and
            // acknowledged; every other packet type goes to super.
            protected RadiusPacket handlePacket(InetSocketAddress local, InetSocketAddress remote, RadiusPacket request, String secret) throws org.tinyradius.util.RadiusException, java.io.IOException {
                if (request.getPacketType() != RadiusPacket.DISCONNECT_REQUEST) {
                    return super.handlePacket(local, remote, request, secret);
                }
                received.add(request);
                return new RadiusPacket(RadiusPacket.DISCONNECT_ACK, request.getPacketIdentifier());
            }
        };
        nas.setListenAddress(InetAddress.getByName("127.0.0.1"));
        nas.setAuthPort(port);
        nas.setAcctPort(port + 1);
        // Both listeners are needed: the Disconnect goes to the auth port, and the SORM copy to
        // the accounting port.
        nas.start(true, true);
    }

    @AfterEach
    void stopNas() {
        nas.stop();
    }

    @Test
    void sessionResetSendsDisconnectToTheNas() throws Exception {
        // a NAS of its own (ip 127.0.0.12 is only its key), reached at its real ip 127.0.0.1
        AccessServer as = servers.findByIp("127.0.0.12");
        // An access server with this key may survive from an earlier test, so it is reused and
        // updated; otherwise a new one is created with its real ip.
        if (as == null) {
            as = new AccessServer();
            as.setIp("127.0.0.12");
            as.setRealIp("127.0.0.1");
        }
        as.setType("Cisco WLC");
        as.setEnabled(true);
        RadiusParams rp = new RadiusParams();
        rp.setSecret("secret");
        // The Disconnect is sent to this port, where the in-process server's auth listener is
        // bound.
        rp.setPort(port);
        as.setRadius(rp);
        as = as.getId() == null ? servers.create(as) : servers.update(as);

        Session s = new Session();
        s.setId("netreset-" + System.nanoTime());
        s.setServer("127.0.0.12");
        s.setMac("AA:BB:CC:12:00:03");
        sessions.create(s);
        // The ack count is read before the reset, so the wait below checks for exactly one more.
        int acked = coaAcks();

        mvc.perform(post("/wnam/sessions/stop").session(login("admin", "admin"))
                .param("sessionId", s.getId()).param("isBlock", "false")).andExpect(status().isOk());

        // poll gives null after 5 s if nothing arrived, and the next line then fails with a
        // NullPointerException.
        RadiusPacket p = received.poll(5, TimeUnit.SECONDS);
        assertEquals(RadiusPacket.DISCONNECT_REQUEST, p.getPacketType());
        // the Cisco session id is the part before the first '-'
        VendorSpecificAttribute cisco = (VendorSpecificAttribute) p.getAttribute(26);
        assertEquals(9, cisco.getChildVendorId());
        // Sub-attribute 1 carries "audit-session-id=" plus "netreset", the part of the id
        // "netreset-<nanoTime>" before the first '-'.
        assertEquals("audit-session-id=netreset", new String(cisco.getSubAttribute(1).getAttributeData(), StandardCharsets.UTF_8));
        // The CoA success is counted after the answer comes back, so the test waits for it rather
        // than reading it once.
        waitFor(() -> coaAcks() == acked + 1);
    }

    /**
     * Re-checks every 50 ms for up to 5 s, then asserts once more, so a timeout fails with the
     * condition still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int coaAcks() {
        return radius.getRadiusStat().stream().filter(st -> "127.0.0.1".equals(st.getIp())).mapToInt(st -> st.getCoaRespSuccess()).sum();
    }

    @Autowired
    private VendorService vendors;

    /** The login at the NAS as PageGenerator.loginAtNasCi asks for it past its licence check; null is its failure. */
    @Test
    void loginThatCannotBeSentToTheNasIsAFailure() throws Exception {
        Customer c = new Customer();
        c.setMac("AA:BB:CC:12:00:05");
        c = customers.create(c);
        for (AccessServer.Vendor vendor : new AccessServer.Vendor[] {AccessServer.Vendor.RUIJIE, AccessServer.Vendor.HUAWEI,
                AccessServer.Vendor.DCN, AccessServer.Vendor.LINUX}) {
            AccessServer as = new AccessServer();
            // Two vendors take a type spelled differently from the enum name; the others use the
            // enum name as it stands.
            as.setType(vendor == AccessServer.Vendor.RUIJIE ? "Ruijie" : vendor == AccessServer.Vendor.HUAWEI ? "Huawei" : vendor.name());
            as.setIp("127.0.0.1");
            as.setEnabled(true);
            // Each vendor gets its own access server and site, so the login service finds that
            // vendor's server through the site.
            servers.create(as);
            Site site = new Site();
            site.setAddress("net login site " + vendor);
            site.setAccess_server(as.getId());
            site = sites.create(site);
            ConnectionInfo ci = new ConnectionInfo();
            // a client address no resolver knows; LinuxCP runs /sbin/ipset, which this machine hasn't
            ci.setMac(c.getMac()).setIp("client.invalid").setSite(site.getId()).setDst("http://example.org/");
            // The vendor name is the assertion message, so a failure shows which login service did
            // not return null.
            assertNull(vendors.getLoginService(vendor).login(c, ci, "password"), vendor.name());
        }
    }

    @Test
    void sormCopyOfASessionGoesToTheDestinationOfItsRegion() throws Exception {
        Site site = new Site();
        site.setAddress("net SORM site");
        site = sites.create(site);
        Customer c = new Customer();
        c.setMac("AA:BB:CC:12:00:04");
        c.setPhone("79990001204");
        c = customers.create(c);
        Session s = new Session();
        s.setId("netsorm-" + System.nanoTime());
        s.setMac(c.getMac());
        s.setSiteId(site.getId());
        s.setServer("127.0.0.1");
        sessions.create(s);
        // The destination points at the server's accounting port with the shared secret; it is
        // removed in finally so later SORM copies do not go to a closed port.
        SormDestination sd = destinations.create(new SormDestination("127.0.0.1", port + 1, "secret"));
        // Read before submitting, so the wait below checks for exactly one more Start.
        long starts = sorm.getPackets_start();
        try {
            // prepare builds the Start packet from the customer, session, NAS name and site
            // address; submit sends it.
            sorm.submit(sorm.prepare("Start", c, s, "net-nas", site.getAddress(), null));
            RadiusPacket p = received.poll(5, TimeUnit.SECONDS);
            assertEquals(RadiusPacket.ACCOUNTING_REQUEST, p.getPacketType());
            // User-Name carries the customer's phone, not the MAC.
            assertEquals("79990001204", p.getAttributeValue("User-Name"));
            assertEquals(s.getId(), p.getAttributeValue("Acct-Session-Id"));
            assertEquals("Start", p.getAttributeValue("Acct-Status-Type"));
            // The Start counter rises after the response is handled, so the test waits for it.
            waitFor(() -> sorm.getPackets_start() == starts + 1);
        } finally {
            destinations.remove(sd);
        }
    }
}
