/*
 * Runs the RADIUS server side of the application: three MINA UDP listeners receive authentication,
 * accounting and CoA packets. Each packet is checked against the allowed source subnets and
 * decoded with the sending access server's shared secret. Access and accounting requests are
 * turned into a property set and passed to the command service, whose text answer becomes the
 * Accept, Reject or Accounting-Response. CoA requests register the customer and trigger a
 * vendor-specific login. Per-access-server counters live in a Hazelcast map and are changed only
 * through RadiusEntryProcessor, while packet traces go to per-server daily log files that a
 * scheduled task closes when idle.
 */
package com.pelvora.wnam.services;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.map.EntryBackupProcessor;
import com.hazelcast.map.EntryProcessor;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.RadiusdStat;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.vendors.HuaweiService;
import com.pelvora.wnam.services.vendors.MikrotikService;
import com.pelvora.wnam.utils.RadiusDictionary;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionRecycler;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * 1. Handle radius Auth packets. Send Access Accept VSA back to access server
 * 2. Accounting. Log it. Keep statistics
 * 3. CoA.
 */
@Service
public class WnamRadiusService {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * The date pattern names the daily log file and the time pattern stamps each log line. Both
     * formats are used only while holding the logfiles lock, because a shared SimpleDateFormat is
     * not thread-safe.
     */
    private static final DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss.SSS");

    @Autowired
    private AppParameterManager environment;
    @Autowired
    private WnamCmdService cmdService;
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private MikrotikService mikrotikService;
    @Autowired
    private HuaweiService huaweiService;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private Config config;
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    private boolean radiusdEnable;
    /**
     * The key is a network address as an unsigned 32-bit value held in a long, and the value is
     * the mask applied to the sender before comparing. An empty map lets packets from any source
     * through.
     */
    private Map<Long, Long> radiusd_networks;
    /**
     * Sent as the password in the vendor logins after a CoA. Also one of the values a decoded
     * User-Password may equal without raising the secret-mismatch warning.
     */
    private String captiveportal_pass;
    /**
     * Fallback shared secret, used when the sending access server is unknown or has no secret of
     * its own.
     */
    private String radiusd_secret;
    /**
     * When blank, logRadius writes nothing and no writers are opened.
     */
    private String radiusd_logdir;
    private String radiusd_ip;
    /**
     * One acceptor per port. startRadius builds all three again on every start, so stopRadius must
     * dispose the old ones first.
     */
    private NioDatagramAcceptor acceptor_auth, acceptor_acct, acceptor_coa;
    private PNCounter cmdServiceProcessed;

    /**
     * The key is "<access server>/<yyyy-MM-dd>" and the value is an open appending writer. This
     * map is also the lock that guards logfiles_iotime and the two date formats.
     */
    private final Map<String, PrintWriter> logfiles = new HashMap<>();
    /**
     * Last write time per logfiles key, read by closeRadiusLogs. It is created only in startRadius
     * when a log directory is configured.
     */
    private Map<String, Long> logfiles_iotime;
    /**
     * Keyed by access server IP. Changes go through submitToKey with a RadiusEntryProcessor, so
     * concurrent packets from the same server are merged on the owning member.
     */
    private IMap<String, RadiusdStat> radiusdStat;
    /**
     * Packets whose source IP equals extportal_ip are decoded and answered with extportal_key
     * instead of an access server secret.
     */
    private String extportal_ip, extportal_key;
    private RadiusDictionary dictionary;

    /**
     * Reads the settings with their defaults, prepares the cluster-wide statistics map and
     * counter, and starts the listeners only when radiusd_enable is true.
     */
    @PostConstruct
    public void init() {
        log.debug("WnamRadiusService start");
        // Radius service related
        radiusdEnable = Boolean.parseBoolean(environment.getProperty("radiusd_enable", "false"));
        radiusd_networks = Utils.getMatchingSubnetsMap(environment.getProperty("radiusd_networks", ""));
        radiusd_secret = environment.getProperty("radiusd_secret", "secret");
        radiusd_logdir = environment.getProperty("radiusd_logdir");
        radiusd_ip = environment.getProperty("radiusd_ip", "");
        extportal_ip = environment.getProperty("extportal_ip");
        extportal_key = environment.getProperty("extportal_key", "");
        captiveportal_pass = environment.getProperty("captiveportal_pass", "password");

        // The backup settings are changed before getMap, so they are in place when the map is
        // first fetched here. Statistics then get one asynchronous backup and no synchronous one.
        config.getMapConfig("radius_stat_map").setBackupCount(0).setAsyncBackupCount(1);
        radiusdStat = hazelcastInstance.getMap("radius_stat_map");

        // Cluster-wide counter of requests processed by cmdService
        cmdServiceProcessed = hazelcastInstance.getPNCounter("cmd_service_processed_counter");

        // A single dictionary is shared by request decoding and by the attribute names added to
        // replies.
        dictionary = new RadiusDictionary();
        if (radiusdEnable) {
            startRadius();
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it without touching the distributed map.
     */
    public List<RadiusdStat> getRadiusStat() {
        return new ArrayList<>(radiusdStat.values());
    }

    /**
     * All three acceptors get their own RadiusServerHandler and session recycler. The handler
     * picks its behaviour from the packet type, not from the port the packet arrived on.
     */
    private void startRadius() {
        acceptor_auth = new NioDatagramAcceptor();
        acceptor_auth.setHandler(new RadiusServerHandler());
        acceptor_auth.setSessionRecycler(new WnamIoSessionRecycler());
        DatagramSessionConfig dcfg_auth = acceptor_auth.getSessionConfig();
        // Address reuse lets the ports be bound again right after stopRadius during a runtime
        // toggle.
        dcfg_auth.setReuseAddress(true);

        acceptor_acct = new NioDatagramAcceptor();
        acceptor_acct.setHandler(new RadiusServerHandler());
        acceptor_acct.setSessionRecycler(new WnamIoSessionRecycler());
        DatagramSessionConfig dcfg_acct = acceptor_acct.getSessionConfig();
        dcfg_acct.setReuseAddress(true);

        acceptor_coa = new NioDatagramAcceptor();
        acceptor_coa.setHandler(new RadiusServerHandler());
        acceptor_coa.setSessionRecycler(new WnamIoSessionRecycler());
        DatagramSessionConfig dcfg_coa = acceptor_coa.getSessionConfig();
        dcfg_coa.setReuseAddress(true);

        // The three binds share one try block. If one fails, the ports after it stay unbound; the
        // error is only logged and startup continues.
        try {
            InetAddress ia;
            // A blank radiusd_ip binds to the wildcard address, so every local interface is
            // served.
            if (Utils.isData(radiusd_ip))
                ia = Inet4Address.getByName(radiusd_ip);
            else
                ia = Inet4Address.getByName("0.0.0.0");

            // 1812 and 1813 are the standard RADIUS authentication and accounting ports; 1700
            // takes CoA requests.
            acceptor_auth.bind(new InetSocketAddress(ia, 1812));
            acceptor_acct.bind(new InetSocketAddress(ia, 1813));
            acceptor_coa.bind(new InetSocketAddress(ia, 1700));
        }
        catch (Exception e) {
            log.error(e.toString());
        }

        // The log directory is created up front. Per-server subdirectories are created on demand
        // in logRadius.
        if (Utils.isData(radiusd_logdir)) {
            logfiles_iotime = new HashMap<>();

            try {
                Files.createDirectories(Paths.get(radiusd_logdir));
            }
            catch (Exception e) {
                log.error(e.toString());
            }
        }

        log.debug("RadiusService accepting requests");
    }

    /**
     * Unbinds and disposes all acceptors, then closes every cached log writer under the lock so no
     * write races with the close.
     */
    private void stopRadius() {
        acceptor_auth.unbind();
        acceptor_auth.dispose();
        acceptor_acct.unbind();
        acceptor_acct.dispose();
        acceptor_coa.unbind();
        acceptor_coa.dispose();
        synchronized (logfiles) {
            for (PrintWriter pw : logfiles.values()) {
                pw.close();
            }
            logfiles.clear();
            if (logfiles_iotime != null) {
                logfiles_iotime.clear();
            }
        }
        log.debug("Stop RadiusService");
    }

    /**
     * Shuts the listeners down on bean destruction, but only if they are currently running.
     */
    @PreDestroy
    private void destroy() {
        if (radiusdEnable) {
            stopRadius();
        }
    }

    /**
     * Value of the cluster-wide PN counter, which handleRadiusPacket increments once per request
     * the command service processed.
     */
    public long getCmdServiceProcessed() {
        return cmdServiceProcessed.get();
    }

    /**
     * Shared handler logic for all three listeners: source filter, secret lookup, decode, dispatch
     * by packet type, and encoding of the reply.
     */
    class RadiusServerHandler extends IoHandlerAdapter {
        @Override
        public void messageReceived(IoSession session, Object message) {
            // Anything other than a raw datagram buffer is ignored without a reply.
            if (!(message instanceof IoBuffer))
                return;

            // If it not coming from a radius subnet do nothing
            if (!radiusd_networks.isEmpty()) {
                boolean found = false;
                ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
                buffer.put(new byte[]{0, 0, 0, 0});
                InetAddress ia = ((InetSocketAddress) session.getRemoteAddress()).getAddress();
                buffer.put(ia.getAddress());
                buffer.position(0);
                long given_ip = buffer.getLong();

                for (Long ip : radiusd_networks.keySet()) {
                    if (ip == (given_ip & radiusd_networks.get(ip))) {
                        found = true;
                        break;
                    }
                }

                // Packets from outside every configured subnet are logged and dropped without any
                // reply.
                if (!found) {
                    log.info("RADIUS packet from unconfigured IP=" + ia.getHostAddress());
                    return;
                }
            }

            session.getLocalAddress();
            RadiusPacket request = new RadiusPacket();
            RadiusPacket response = null;

            try {
                IoBuffer buffer = (IoBuffer) message;
                InetSocketAddress isa = (InetSocketAddress) session.getRemoteAddress();
                String secret;

                // The external portal uses its own key
                if (extportal_ip != null && extportal_ip.equals(isa.getAddress().getHostAddress())) {
                    secret = extportal_key;
                } else {
                    secret = getSharedSecret(isa);
                }

                try {
                    // Decoding checks the request authenticator with the chosen secret. Only the
                    // "request authenticator invalid" failure ends handling here; the packet is
                    // logged and dropped.
                    request = RadiusPacket.decodeRequestPacket(dictionary, buffer.asInputStream(), secret);
                    request.setDictionary(dictionary);
                } catch (RadiusException x) {
                    // request authenticator invalid
                    if (x.getMessage().equals("request authenticator invalid")) {
                        InetAddress ia = ((InetSocketAddress) session.getRemoteAddress()).getAddress();
                        log.info("RADIUS " + request.getPacketTypeName() + " packet from IP=" + ia.getHostAddress() + " has wrong secret");
                        return;
                    }
                }

                // Only these three packet types get an answer. Any other type leaves response
                // null, so nothing is sent back.
                if (request.getPacketType() == RadiusPacket.ACCESS_REQUEST) {
                    response = handleRadiusPacket(isa.getAddress().getHostAddress(), "AUTH", request, secret);
                } else if (request.getPacketType() == RadiusPacket.ACCOUNTING_REQUEST) {
                    response = handleRadiusPacket(isa.getAddress().getHostAddress(), "ACCT", request, secret);
                } else if (request.getPacketType() == RadiusPacket.COA_REQUEST) {
                    response = handleRadiusCoaPacket(isa.getAddress().getHostAddress(), request);
                }

                // The reply is encoded with the same secret and with the request, so its response
                // authenticator is computed against the request the client sent.
                if (response != null) {
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    response.encodeResponsePacket(outs, secret, request);
                    session.write(IoBuffer.wrap(outs.toByteArray()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e.toString());
            }
        }

        /**
         * Handles an incoming CoA request: it collects the MAC, the audit session id and the phone
         * from the attributes. When the connection is known, it registers the customer, logs the
         * client in on its access server and answers ACK; otherwise it answers NAK.
         */
        private RadiusPacket handleRadiusCoaPacket(String hostAddress, RadiusPacket request) {
            List<RadiusAttribute> attrs = request.getAttributes();
            String mac = null, session_id = null, phone = null;

            for (RadiusAttribute a : attrs) {
                // Vendor-Specific
                if (a.getAttributeType() == 26) {
                    VendorSpecificAttribute vsa = (VendorSpecificAttribute) a;
                    Iterator<RadiusAttribute> ia = vsa.getSubAttributes().iterator();

                    while (ia.hasNext()) {
                        RadiusAttribute aa = ia.next();
                        String a_v = aa.getAttributeValue();

                        // 17 is the length of the "audit-session-id=" prefix, so only the id after
                        // the prefix is kept.
                        if (a_v != null && a_v.startsWith("audit-session-id=")) {
                            session_id = a_v.substring(17);
                        }
                        logRadius(hostAddress, "COA", "REQ", "VSA:" + aa.toString());
                    }
                } else {
                    // Calling-Station-Id
                    if (a.getAttributeType() == 31) {
                        // The MAC is normalized and upper-cased so it matches the form used for
                        // connection cache lookups.
                        mac = Utils.macAddressNormalize(a.getAttributeValue()).toUpperCase();
                    // User-Name
                    } else if (a.getAttributeType() == 1) {
                        phone = a.getAttributeValue();
                    }

                    logRadius(hostAddress, "COA", "REQ", a.getAttributeTypeObject().getName() + " - " + a.getAttributeValue());
                }
            }

            // Both a MAC and a session id must be present before the connection cache is
            // consulted. The access server is then looked up by the server recorded in that
            // connection.
            ConnectionInfo ci = mac != null && session_id != null ? cic.getByMac(mac) : null;
            AccessServer as = ci != null ? accessServerManager.findByIp(ci.getServer()) : null;
            if (ci != null && as != null) {
                log.debug("Receive_CoA: mac={}, session_id={}, {}", mac, session_id, ci.getIp());

                // The "API" value is stored as the customer's SMS code, and the site is left
                // empty.
                Customer cust = addCustomerCoa(mac, ci.getIp(), phone, "API", ci.getServer(), "");

                // The login call depends on the access server type. A server of any other type
                // still gets an ACK, but without a login call.
                if (as.getType().equals("Huawei")) {
                    huaweiService.login(mac, captiveportal_pass, "", ci.getIp(), ci.getServer(), "http://www.ru", 3);
                } else if (as.getType().equals("Mikrotik")) {
                    mikrotikService.loginApi(as, cust, captiveportal_pass, "http://www.ru");
                }
                logRadius(hostAddress, "COA", "RSP", "ACK");
                return new RadiusPacket(RadiusPacket.COA_ACK, request.getPacketIdentifier());
            } else {
                logRadius(hostAddress, "COA", "RSP", "NAK");
                return new RadiusPacket(RadiusPacket.COA_NAK, request.getPacketIdentifier());
            }
        }

        /**
         * Flattens the request attributes into properties, passes them to the command service and
         * builds the reply. Statistics for the sending server are recorded in every case,
         * including disabled servers and failures. Returns null when no reply should be sent.
         */
        RadiusPacket handleRadiusPacket(String as, String type, RadiusPacket request, String secret) {
            List<RadiusAttribute> attrs = request.getAttributes();
            Properties data = new WnamProperties();

            // Holds only this packet's increments. The entry processor adds them to the stored
            // totals instead of overwriting them.
            RadiusdStat changes = new RadiusdStat(as);
            changes.setTimeLast(System.currentTimeMillis());
            RadiusdStat stat = radiusdStat.get(as);

            try {
                // A server whose statistics entry is disabled gets no reply, yet the finally block
                // still records its last-seen time.
                if (stat != null && !stat.isEnabled()) {
                    return null;
                }

                // A set, so duplicate Proxy-State values are echoed only once. Iteration order,
                // and so the order of the echoed attributes, is not kept.
                Set<String> proxy_states = new HashSet<>();
                String username = null;

                for (RadiusAttribute a : attrs) {
                    if (a.getAttributeTypeObject() != null) {
                        String a_n = a.getAttributeTypeObject().getName();
                        String a_v = a.getAttributeValue();

                        if ("Proxy-State".equals(a_n)) {
                            proxy_states.add(a_v);
                        }

                        // Vendor-Specific
                        if (a.getAttributeType() == 26) {
                            VendorSpecificAttribute vsa = (VendorSpecificAttribute) a;
                            Iterator<RadiusAttribute> ia = vsa.getSubAttributes().iterator();

                            while (ia.hasNext()) {
                                RadiusAttribute aa = ia.next();
                                logRadius(as, type, "REQ", "VSA: " + aa.toString());

                                if (aa.getAttributeTypeObject() != null) {
                                    String av = aa.getAttributeValue();

                                    // A sub-attribute value of the form "k=v" becomes property
                                    // "<sub-attribute name>-k" with value "v". A value without "="
                                    // is stored under the plain sub-attribute name.
                                    if (av.contains("=")) {
                                        String[] vv = av.split("=", 2);
                                        a_n = aa.getAttributeTypeObject().getName() + "-" + vv[0];

                                        // Only DHCP option 12 is kept
                                        if ("dhcp-option".equals(vv[0])) {
                                            // A dhcp-option value is kept only when its character
                                            // at index 1 has code 12. In that case the first four
                                            // characters are dropped; any other option is skipped
                                            // entirely.
                                            if (vv[1].charAt(1) == 12)
                                                vv[1] = vv[1].substring(4);
                                            else continue;
                                        }

                                        // When the key part starts with a backslash, the first
                                        // character of the value is dropped as well.
                                        if (vv[0].startsWith("\\")) {
                                            vv[1] = vv[1].substring(1);
                                        }
                                        a_v = vv[1];
                                    } else {
                                        a_n = aa.getAttributeTypeObject().getName();
                                        a_v = av;
                                    }
                                } else {
                                    // Sub-attributes the dictionary cannot name are logged above
                                    // but not stored.
                                    continue;
                                }

                                data.setProperty(a_n, a_v);
                                logRadius(as, type, "REQ", a_n + " - " + a_v);
                            }
                        }
                        else {
                            // "Alive" is rewritten to "Interim-Update" before storing, so the
                            // command service sees a single name for interim accounting.
                            if ("Alive".equals(a_v))
                                a_v = "Interim-Update";

                            // The username is known only if User-Name comes before User-Password
                            // in the packet. Otherwise the mismatch check below is skipped.
                            if ("User-Name".equals(a_n))
                                username = a_v;

                            if ("User-Password".equals(a_n)) {
                                // The first two characters of the value are skipped and the rest
                                // is hex-decoded into the plain password text.
                                a_v = new String(Utils.hexStringToCharArray(a_v.substring(2)));

                                // A password that equals none of the portal password, the username
                                // or the secret is taken as a hint that the two sides use
                                // different shared secrets. The packet is still processed.
                                if (username != null && !a_v.equals(captiveportal_pass) && !a_v.equals(username) && !a_v.equals(secret))
                                    log.warn("Radius secret possible mismatch between WNAM and access server IP={}", as);
                            }

                            data.setProperty(a_n, a_v);
                            logRadius(as, type, "REQ", a_n + " - " + ("User-Password".equals(a_n) ? "***" : a_v));
                        }
                    }
                }

                // Without its own NAS-IP-Address, the request is tagged with the sender's source
                // address.
                if (data.getProperty("NAS-IP-Address") == null) {
                    data.setProperty("NAS-IP-Address", as);
                }

                // A NAS reporting 127.0.0.1 is identified by its numeric NAS-Identifier
                if (!"127.0.0.1".equals(as) && "127.0.0.1".equals(data.getProperty("NAS-IP-Address")) && Utils.isData(data.getProperty("NAS-Identifier")) && Utils.stringToLong(data.getProperty("NAS-Identifier")) != 0) {
                    data.setProperty("NAS-IP-Address", data.getProperty("NAS-Identifier"));
                }

                if (request.getPacketType() == RadiusPacket.ACCESS_REQUEST) {
                    changes.setAuthReq(1);
                } else if (request.getPacketType() == RadiusPacket.ACCOUNTING_REQUEST) {
                    changes.setAcctReq(1);
                }

                // The answer starts with "OK" for an accept. Any text after the first space is a
                // newline-separated list of name=value reply attributes.
                String ret = cmdService.process_cmd2(type, data);
                cmdServiceProcessed.incrementAndGet();

                // timeLast was set when the packet arrived, so this is the time spent up to and
                // including the command service call.
                changes.setProcessingDelay(System.currentTimeMillis() - changes.getTimeLast());
                if (request.getPacketType() == RadiusPacket.ACCESS_REQUEST) {
                    // Any answer not starting with "OK" becomes an Access-Reject that carries only
                    // the echoed Proxy-State values.
                    if (!ret.startsWith("OK")) {
                        changes.setAuthRespFail(1);
                        RadiusPacket retp = new RadiusPacket(RadiusPacket.ACCESS_REJECT, request.getPacketIdentifier());
                        if (!proxy_states.isEmpty()) {
                            addProxyState(as, type, retp, proxy_states);
                        }
                        logRadius(as, type, "RSP", ret + "\n");
                        return retp;
                    }

                    changes.setAuthRespSuccess(1);
                    RadiusPacket retp = new RadiusPacket(RadiusPacket.ACCESS_ACCEPT, request.getPacketIdentifier());
                    logRadius(as, type, "RSP", retp.toString());

                    // For example, "OK Session-Timeout=3600\ncisco-avpair=a=b" adds
                    // Session-Timeout 3600 and a vendor 9 attribute whose AVPair is "a=b". The
                    // split limit of 2 keeps any further "=" inside the value.
                    if (ret.contains(" ")) {
                        String[] vv = ret.substring(ret.indexOf(' ') + 1).split("\n");

                        for (String v : vv) {
                            String[] vp = v.split("=", 2);
                            if (vp.length == 2) {
                                if ("cisco-avpair".equals(vp[0])) {
                                    VendorSpecificAttribute cvsa = new VendorSpecificAttribute();
                                    cvsa.setChildVendorId(9);
                                    cvsa.addSubAttribute("Cisco-AVPair", vp[1]);
                                    retp.addAttribute(cvsa);
                                } else if (vp[0].startsWith("Unisphere-Service-Activate")) {
                                    String attr;
                                    int tag = 0;
                                    int j = vp[0].indexOf(':');

                                    if (j != -1) {
                                        attr = vp[0].substring(0, j);
                                        tag = Utils.parseInt(vp[0].substring(j + 1));
                                    } else {
                                        attr = vp[0];
                                    }
                                    retp.addAttribute(attr, tag > 0 ? (char) tag + vp[1] : vp[1]);
                                } else {
                                    // Other names are resolved through the dictionary by
                                    // tinyradius when they are added.
                                    retp.addAttribute(vp[0], vp[1]);
                                }

                                logRadius(as, type, "RSP", "AVP: " + vp[0] + " = " + vp[1]);
                            } else {
                                // Lines without "=" are only logged; they add no attribute.
                                logRadius(as, type, "RSP", "AVP_V: " + v);
                            }
                        }
                    }

                    if (!proxy_states.isEmpty()) {
                        addProxyState(as, type, retp, proxy_states);
                    }

                    logRadius(as, type, "RSP", "AVP_LEN=" + retp.getAttributes().size() + "\n");
                    return retp;
                } else if (request.getPacketType() == RadiusPacket.ACCOUNTING_REQUEST) {
                    changes.setAcctResp(1);
                    RadiusPacket retp = new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE, request.getPacketIdentifier());
                    if (!proxy_states.isEmpty()) {
                        addProxyState(as, type, retp, proxy_states);
                    }
                    logRadius(as, type, "RSP", "OK\n");
                    return retp;
                }

                // Reached only for packet types other than access and accounting, which the
                // dispatcher does not send here.
                return null;
            } catch (Exception x) {
                x.printStackTrace();
                log.error(x.toString());
                return null;
            } finally {
                // Runs on every exit path, so request counts and the last-seen time are recorded
                // even when no reply is produced.
                radiusdStat.submitToKey(as, new RadiusEntryProcessor(changes));
            }
        }

        /**
         * Each stored value has its first two characters skipped, and the rest is hex-decoded back
         * into the raw bytes of a Proxy-State attribute.
         */
        private void addProxyState(String as, String type, RadiusPacket retp, Set<String> proxy_states) {
            for (String ps : proxy_states) {
                // Proxy-State
                RadiusAttribute ar = new RadiusAttribute(33, Utils.hexStringToByteArray(ps.substring(2)));
                retp.addAttribute(ar);
                logRadius(as, type, "RSP", "AVP: Proxy-State = " + ps);
            }
        }

        /**
         * The access server is looked up by its configured IP, then by its real IP. Its own
         * non-empty secret wins; otherwise the global default applies.
         */
        private String getSharedSecret(InetSocketAddress client) {
            AccessServer as = accessServerManager.findByIp(client.getAddress().getHostAddress());

            if (as == null) {
                as = accessServerManager.findByRealIp(client.getAddress().getHostAddress());
            }

            if (as != null && as.getRadius() != null && Utils.isData(as.getRadius().getSecret())) {
                return as.getRadius().getSecret();
            }

            return radiusd_secret;
        }

        /**
         * Both overrides only delegate to the adapter.
         */
        @Override
        public void sessionCreated(IoSession session) throws Exception {
            super.sessionCreated(session);
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            super.messageSent(session, message);
        }
    }

    /**
     * Writes a sent or received CoA or Disconnect packet to the per-server log and counts it in
     * the statistics. Unknown packet types are logged with the label "UUU".
     */
    public void logRadiusCoaPacket(String as, RadiusPacket pkt) {
        String type, dir;

        switch (pkt.getPacketType()) {
            case RadiusPacket.DISCONNECT_REQUEST:
                type = "PoD";
                dir = "REQ";
                break;
            case RadiusPacket.DISCONNECT_ACK:
                type = "PoD";
                dir = "ACK";
                break;
            case RadiusPacket.DISCONNECT_NAK:
                type = "PoD";
                dir = "NAK";
                break;
            case RadiusPacket.COA_REQUEST:
                type = "CoA";
                dir = "REQ";
                break;
            case RadiusPacket.COA_ACK:
                type = "CoA";
                dir = "ACK";
                break;
            case RadiusPacket.COA_NAK:
                type = "CoA";
                dir = "NAK";
                break;
            default:
                type = "UUU";
                dir = "UUU";
                break;
        }

        RadiusdStat changes = new RadiusdStat(as);
        changes.setTimeLast(System.currentTimeMillis());
        // Requests count as CoA requests and ACKs as successes. NAKs and other types only update
        // the last-seen time.
        switch (pkt.getPacketType()) {
            case RadiusPacket.DISCONNECT_REQUEST:
                changes.setCoaReq(1);
                break;
            case RadiusPacket.COA_REQUEST:
                changes.setCoaReq(1);
                break;
            case RadiusPacket.DISCONNECT_ACK:
                changes.setCoaRespSuccess(1);
                break;
            case RadiusPacket.COA_ACK:
                changes.setCoaRespSuccess(1);
                break;
        }
        radiusdStat.submitToKey(as, new RadiusEntryProcessor(changes));

        try {
            List<RadiusAttribute> attrs = pkt.getAttributes();

            // A packet without attributes still produces one log line, so the exchange stays
            // visible.
            if (attrs.size() == 0) {
                logRadius(as, type, dir, "");
            } else {
                for (RadiusAttribute a : attrs) {
                    // Vendor-Specific
                    if (a.getAttributeType() == 26) {
                        VendorSpecificAttribute vsa = (VendorSpecificAttribute) a;
                        Iterator<RadiusAttribute> ia = vsa.getSubAttributes().iterator();

                        while (ia.hasNext()) {
                            RadiusAttribute aa = ia.next();
                            logRadius(as, type, dir, "VSA:" + aa.toString());
                        }
                    } else {
                        logRadius(as, type, dir, a.getAttributeTypeObject().getName() + " - " + a.getAttributeValue());
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            log.error(x.toString());
        } finally {
            // A null message writes an empty line, which separates this packet from the next one
            // in the log file.
            logRadius(as, type, dir, null);
        }
    }

    public boolean isRadiusdEnable() {
        return radiusdEnable;
    }

    /**
     * Acts only on a real change. Enabling builds and binds new acceptors, and disabling disposes
     * them and closes the log files.
     */
    public void setRadiusdEnable(boolean radiusdEnable) {
        if (this.radiusdEnable != radiusdEnable) {
            this.radiusdEnable = radiusdEnable;

            if (radiusdEnable) {
                startRadius();
            } else {
                stopRadius();
            }
        }
    }

    /**
     * Appends one line to "<logdir>/<as>/<yyyy-MM-dd>.log". The writer is opened in append mode
     * with auto-flush, so lines reach the file immediately. A new day produces a new key and a new
     * file, and the previous day's writer is closed later by closeRadiusLogs.
     */
    private void logRadius(String as, String type, String direction, String message) {
        if (Utils.isData(radiusd_logdir)) {
            Date d = new Date();

            synchronized (logfiles) {
                String fn = as + "/" + dateFormat1.format(d);
                PrintWriter pw = logfiles.get(fn);
                // If the directory or file cannot be created, the error is logged and the message
                // is dropped; the next call tries to open the file again.
                if (pw == null) {
                    try {
                        Files.createDirectories(Paths.get(radiusd_logdir + "/" + as));
                        pw = new PrintWriter(new FileOutputStream(new File(radiusd_logdir + "/" + as + "/" + dateFormat1.format(d) + ".log"), true), true);
                        logfiles.put(fn, pw);
                    } catch (IOException e) {
                        log.error(e.toString());
                    }
                }
                if (pw != null) {
                    if (message != null) {
                        pw.println(dateFormat2.format(d) + " " + type + " " + direction + " : " + message);
                    } else {
                        pw.println();
                    }
                    // The write time is recorded so the idle writer can be closed once this file
                    // stops receiving lines.
                    logfiles_iotime.put(fn, d.getTime());
                }
            }
        }
    }

    /**
     * Every five minutes, after a first delay of five minutes, closes the writers that have had no
     * write for more than ten minutes.
     */
    @Scheduled(initialDelay = 5 * 60 * 1000, fixedDelay = 5 * 60 * 1000)
    private void closeRadiusLogs() {
        if (radiusdEnable && Utils.isData(radiusd_logdir)) {
            long now = System.currentTimeMillis();
            List<String> to_delete = new ArrayList<>();
            synchronized (logfiles) {
                // Idle keys are collected under the lock first and closed afterwards, each under
                // its own short lock hold.
                for (String k : logfiles_iotime.keySet()) {
                    if (now - logfiles_iotime.get(k) > 10 * 60 * 1000) {
                        to_delete.add(k);
                    }
                }
            }

            for (String k : to_delete) {
                synchronized (logfiles) {
                    logfiles.get(k).close();
                    logfiles.remove(k);
                    logfiles_iotime.remove(k);
                    log.debug("Close old radius log handler for " + k);
                }
            }
        }
    }

    /**
     * Maps "local@remote" keys to datagram sessions, so MINA can reuse the session of a returning
     * client address.
     */
    static class WnamIoSessionRecycler implements IoSessionRecycler {
        private final ConcurrentMap<String, IoSession> sessions = new ConcurrentHashMap<>();

        @Override
        public void put(IoSession session) {
            String key = generateKey(session);
            sessions.put(key, session);
        }

        @Override
        public IoSession recycle(SocketAddress remoteAddress) {
            // A linear scan over all sessions that matches on the remote address only and returns
            // the first hit, or null when none matches.
            Optional<IoSession> opt = sessions.values().stream().filter(session -> session.getRemoteAddress().equals(remoteAddress)).findFirst();
            return opt.orElse(null);
        }

        @Override
        public void remove(IoSession session) {
            String key = generateKey(session);
            sessions.remove(key);
        }

        private String generateKey(IoSession session) {
            return String.format("%s@%s", session.getLocalAddress(), session.getRemoteAddress().toString());
        }
    }

    /**
     * Finds the customer by MAC, or creates one with zero balance and a creation date. It then
     * overwrites login, phone, code, dates and IP, resets the block status, appends an IMPORT log
     * entry and returns the result of the update.
     */
    private Customer addCustomerCoa(String mac, String ip, String phone, String smscode, String server_name, String site) {
        Customer cust = customerManager.findByMac(mac);

        long now = System.currentTimeMillis();
        if (cust == null) {
            cust = new Customer();
            cust.setMac(mac);
            cust.setIp(ip);
            cust.setCreateDate(now);
            cust.setBalance(0.0);
        }

        cust.setLogin(mac);
        cust.setPhone(phone);
        cust.setSmsCode(smscode);
        cust.setLastUseDate(now);
        cust.setLastValidateDate(now);
        // A validation expiry of 0 is written on every CoA, for both new and existing customers.
        cust.setValidationExpiresDate(0L);

        cust.setIp(ip);
        // A fresh ProfileStatus replaces whatever block state the customer had before.
        cust.setBlock(new ProfileStatus());

        cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, site, "Phone " + phone + ", code " + smscode + ", from " + server_name);

        return customerManager.update(cust);
    }

    /**
     * Merges one packet's statistics delta into the stored entry on the member that owns the key.
     * A missing entry starts from a new RadiusdStat for the delta's IP.
     */
    public static class RadiusEntryProcessor implements EntryProcessor<String, RadiusdStat> {
        private static final long serialVersionUID = -1049458294880079691L;
        private final RadiusdStat changes;

        public RadiusEntryProcessor(RadiusdStat changes) {
            this.changes = changes;
        }

        @Override
        public Object process(Map.Entry<String, RadiusdStat> entry) {
            RadiusdStat v = entry.getValue();

            if (v == null) {
                v = new RadiusdStat(changes.getIp());
            }

            v.setTimeLast(changes.getTimeLast());
            // Counters are summed, so each delta adds its 0 or 1 for every counter.
            v.setAuthReq(v.getAuthReq() + changes.getAuthReq());
            v.setAcctReq(v.getAcctReq() + changes.getAcctReq());
            v.setCoaReq(v.getCoaReq() + changes.getCoaReq());
            // An exponential moving average that gives the new sample a weight of one tenth. For
            // example, a stored 100 ms and a new 200 ms give 110 ms.
            v.setProcessingDelay(v.getProcessingDelay() * 0.9 + changes.getProcessingDelay() * 0.1);
            v.setAuthRespFail(v.getAuthRespFail() + changes.getAuthRespFail());
            v.setAuthRespSuccess(v.getAuthRespSuccess() + changes.getAuthRespSuccess());
            v.setAcctResp(v.getAcctResp() + changes.getAcctResp());
            v.setCoaRespSuccess(v.getCoaRespSuccess() + changes.getCoaRespSuccess());

            entry.setValue(v);
            return null;
        }

        /**
         * The backup copy is updated by running the same merge on it, so the asynchronous backup
         * ends up with the same totals as the owner.
         */
        @Override
        public EntryBackupProcessor<String, RadiusdStat> getBackupProcessor() {
            return entry -> process(entry);
        }
    }
}
