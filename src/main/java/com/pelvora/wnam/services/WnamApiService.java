/*
 * Listens on UDP port 20001 for binary messages from network devices and turns each one into a
 * state change elsewhere in the application. A receive thread started in init passes every
 * datagram to handlePacket. handlePacket drops pings, wrong versions and messages whose hash does
 * not match the configured password, then dispatches on the command number. DHCP commits go into
 * the connection cache, location reports become Tracking records, incoming-call reports confirm a
 * waiting phone verification and may log the device in at its access server, and counter messages
 * set or add WLAN counters. Each message that reaches the end of its handler increments a
 * cluster-wide Hazelcast counter.
 */
package com.pelvora.wnam.services;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CallIDPoolItem;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.UDPMessage;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.Tracking;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.repository.TrackingRepository;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.services.vendors.MikrotikService;
import com.pelvora.wnam.utils.ByteUtil;
import com.pelvora.wnam.utils.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WnamApiService {

    /**
     * Logging
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private TrackingRepository trackingRepository;
    @Autowired
    private OuiService ouiService;
    @Autowired
    private SmsQCache sms_cache;
    @Autowired
    private CallerIDPoolService callerid_pool;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private MikrotikService mikrotikService;
    @Autowired
    private AccessServerManager accessServerManager;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private ControllerApiService controllerApiService;
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private SmsStatManager smsStatManager;
    @Autowired
    private AppParameterManager environment;

    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * Volatile so the receive thread sees the false written by destroy without locking; the loop
     * tests it after every receive or exception.
     */
    private volatile boolean canWork = true;
    private Thread task;
    private DatagramSocket socket = null;
    /**
     * Hazelcast CRDT counter looked up under a fixed name, so every cluster member increments the
     * same shared total.
     */
    private PNCounter processedRecords;
    private String password;
    /**
     * When false, apiNasLogin returns at once, so confirmations are still recorded but no
     * automatic login is attempted.
     */
    private boolean nas_api_login;
    private String captiveportal_pass;

    @PostConstruct
    public void init() {
        log.debug("WnamApiService start");

        // The password keys the hash check in handlePacket; Boolean.parseBoolean makes any value
        // other than "true" (ignoring case) disable automatic login.
        password = environment.getProperty("password", "password");
        nas_api_login = Boolean.parseBoolean(environment.getProperty("nas_api_login", "false"));
        captiveportal_pass = environment.getProperty("captiveportal_pass", "password");

        processedRecords = hazelcastInstance.getPNCounter("wnam_api_service_processes_records");

        try {
            // If the port cannot be bound, init returns before creating the thread, so task stays
            // null and destroy skips closing a socket that was never opened.
            socket = new DatagramSocket(20001);
            socket.setReceiveBufferSize(65536);
        } catch (SocketException e) {
            log.error("Could not open API UDP socket: \n" + e.getMessage());
            return;
        }

        task = new Thread("WnamApiService") {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                // One packet object is reused for every receive; datagrams longer than 2048 bytes
                // are truncated to the buffer size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (canWork) {
                    try {
                        // Reset the length of the packet before reusing it.
                        packet.setData(new byte[2048]);
                        // Blocks until a datagram arrives; closing the socket in destroy makes
                        // this throw, and the catch then sees canWork false and ends the thread.
                        socket.receive(packet);

                        handlePacket(packet);
                    } catch (Exception e) {
                        if (!canWork) {
                            return;
                        }
                        log.error("Receive loop exception: " + e);
                    }
                }
                socket.close();
            }
        };
        task.start();
    }


    @PreDestroy
    private void destroy() {
        // The flag is cleared before the socket is closed so that the resulting exception in the
        // receive loop is treated as shutdown rather than logged as an error.
        canWork = false;
        if (task != null) {
            socket.close();
            task.interrupt();
        }
    }

    /**
     * Checks run in a fixed order: ping prefix, then version 1, then the hash against the shared
     * password, and only then the command, so a message with a wrong hash never reaches a handler.
     * Command 1 carries a DHCP event at fixed payload offsets: command text 0–7, server 8–23, IPv4
     * 24–27, MAC 28–33, hostname 34–65.
     */
    private void handlePacket(DatagramPacket packet) {
        UDPMessage msg = new UDPMessage(packet.getData(), packet.getLength());
        byte[] data = packet.getData();

        // Tested on the raw bytes before the version and hash are read, so pings need no password;
        // nothing is counted for them.
        if(data[0] == (byte)0xa1 && data[1] == (byte)0xb2 && data[2] == (byte)0xc3 && data[3] == (byte)0xd4) {
            //ping
            return;
        }

        if (msg.getVersion() != 1) return; //wrong packet format
        if (msg.getHashValue() != msg.calculateHash(password)) return; //invalid password hash

        if (msg.getCommand() == 2) { //location update
            handleLocationPacket(msg);
            return;
        }

        if (msg.getCommand() == 3) { //phone verification via incoming phone call
            handleCallRecvPacket(msg, (InetSocketAddress)packet.getSocketAddress());
            return;
        }

        if (msg.getCommand() == 4) { //counters
            handleCounterApiPacket(msg);
            return;
        }

        if (msg.getCommand() != 1) return; //wrong command

        if (msg.getLength() < 66) return; //wrong length

        String dhcp_cmd = msg.getPayload(0, 8);
        String dhcp_server = msg.getPayload(8, 16);
        String dhcp_ip;
        try {
            dhcp_ip = Inet4Address.getByAddress(msg.getPayloadB(24, 4)).getHostAddress();
        } catch(UnknownHostException e) {
            return;
        }
        byte[] dhcp_macb = msg.getPayloadB(28, 6);
        StringBuilder sb = new StringBuilder();
        // Produces uppercase hex pairs joined by colons, e.g. bytes 00 1a 2b 3c 4d 5e give
        // "00:1A:2B:3C:4D:5E".
        for (int i=0; i < dhcp_macb.length; i++) {
            sb.append(String.format("%02X%s", dhcp_macb[i], (i < dhcp_macb.length - 1) ? ":" : ""));
        }
        String dhcp_mac = sb.toString();
        String dhcp_hostame = msg.getPayload(34, 32);
        String dhcp_expire = msg.getPayload(66, 8);

        // Only "commit" events update the connection cache; other DHCP commands are parsed and
        // counted but otherwise ignored.
        if ("commit".equals(dhcp_cmd)) {
            cic.cacheEntryDhcp(dhcp_mac, dhcp_ip, dhcp_hostame);
        }

        processedRecords.incrementAndGet();
    }

    /**
     * Payload layout: event kind at 0, client MAC 1–6, AP MAC 7–12, IPv4 13–16, RSSI, band,
     * antenna and slot as values at 17–20, and a 32-byte SSID from 21. The 53-byte minimum equals
     * 21 + 32.
     */
    private void handleLocationPacket(UDPMessage msg) {
        if (msg.getLength() < 53) return; //wrong length

        int cmd = msg.getPayloadI(0);
        Tracking.Type type;
        // Kind 1 is a probe and 2 an association; any other value is still stored, as UNKNOWN.
        if (cmd == 1) {
            type = Tracking.Type.PROBE;
        } else if (cmd == 2) {
            type = Tracking.Type.ASSOCIATED;
        } else {
            type = Tracking.Type.UNKNOWN;
        }
        String mac = Utils.macToString(msg.getPayloadB(1, 6));
        String ap_mac = Utils.macToString(msg.getPayloadB(7, 6));
        String ip;
        try {
            ip = Inet4Address.getByAddress(msg.getPayloadB(13, 4)).getHostAddress();
        } catch(UnknownHostException e) {
            return;
        }

        int rssi = msg.getPayloadI(17);
        int bandId = msg.getPayloadI(18);
        int antennaId = msg.getPayloadI(19);
        int slotId = msg.getPayloadI(20);
        String ssid = msg.getPayload(21, 32);

        // A record is saved only when ouiService returns a vendor for the client MAC; others are
        // dropped but still counted.
        String vendor = ouiService.get(mac);

        if (vendor != null) {
            Tracking tr = new Tracking();
            tr.setMac(mac);
            tr.setApmac(ap_mac);
            tr.setTimestamp(System.currentTimeMillis());
            tr.setType(type);
            tr.setBandId(bandId);
            tr.setIp(ip);
            // Stored negated, so a payload value of 67 is saved as -67.
            tr.setRssi(-rssi);
            tr.setSlotId(slotId);
            tr.setAntennaId(antennaId);
            tr.setSsid(ssid);
            trackingRepository.save(tr);
        }

        processedRecords.incrementAndGet();
    }

    /**
     * The payload holds two 16-byte phone fields: calling number at 0, called number at 16. Two
     * independent checks run: a pending verification keyed by the calling number, and the
     * caller-ID pool keyed by both numbers. Both can succeed for the same call.
     */
    private void handleCallRecvPacket(UDPMessage msg, InetSocketAddress sa) {
        String calling_phone = msg.getPayload(0, 16);
        String called_phone = msg.getPayload(16, 16);

        log.debug("CALL_RECV calling_phone='" + calling_phone + "', called_phone='" + called_phone + "'");

        if (calling_phone.length() > 0) { //calling_phone = пользователь
            // Strips one leading '+', so "+15550001111" matches the cache key "15550001111".
            if (calling_phone.charAt(0) == '+') calling_phone = calling_phone.substring(1);

            SmsRequestItem i = sms_cache.get(calling_phone);
            if (i != null) {
                log.debug("CALL_RECV confirmed phone " + calling_phone + ", MAC=" + i.getMac() + ", CODE=" + i.getSmscode() +
                        ", provider=" + "API [" + sa.toString() + "]");

                // The customer is keyed by the MAC in the pending request's stat; a new one starts
                // with zero balance and the current time as its creation date.
                Customer cust = customerManager.findByMac(i.getSmsStat().getMac());
                if (cust == null) { //new record
                    cust = new Customer();
                    cust.setMac(i.getSmsStat().getMac());
                    cust.setCreateDate(System.currentTimeMillis());
                    cust.setBalance(0.0);
                }
                cust.setIp(i.getSmsStat().getIp());
                cust.setLogin(i.getSmsStat().getMac());
                cust.setPhone(calling_phone);
                cust.setSmsCode(i.getSmscode());
                cust.setLastValidateDate(System.currentTimeMillis());
                cust.setValidationExpiresDate(0L);
                cust.setLastUseDate(System.currentTimeMillis());
                cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, i.getSmsStat().getSite(),
                        "Phone " + calling_phone + ", code " + i.getSmscode() + " via API"
                );

                customerManager.update(cust);

                i.getSmsStat().setConfirmed(true);
                // Milliseconds between the original request and this call, truncated to int.
                i.getSmsStat().setConfirmed_delay((int) (System.currentTimeMillis() - i.getTimestamp()));
                smsStatManager.updateConfirmed(i.getSmsStat());

                // Written back so that later readers of the cache see the request whose stat is
                // now confirmed.
                sms_cache.put(calling_phone, i);

                apiNasLogin(i.getSmsStat().getSite(), i.getSmsStat().getMac(), cust, "CALL_RECV");
            }

            // Runs even after an SMS match above; here the called number acts as the code and is
            // stored as the customer's SMS code.
            if (Utils.isData(called_phone)) { //check CallID pool
                CallIDPoolItem cpi = callerid_pool.verify(called_phone, calling_phone);
                if (cpi != null) {
                    log.debug("CALL_RECV POOL confirmed phone " + calling_phone + " via " + called_phone +
                            ", provider=" + "API [" + sa.toString() + "]");
                    Customer cust = customerManager.findByMac(cpi.getMac());
                    if (cust == null) { //new record
                        cust = new Customer();
                        cust.setMac(cpi.getMac());
                        cust.setCreateDate(System.currentTimeMillis());
                        cust.setBalance(0.0);
                    }
                    cust.setIp(cpi.getIp());
                    cust.setLogin(cpi.getMac());
                    cust.setPhone(calling_phone);
                    cust.setSmsCode(called_phone);
                    cust.setLastValidateDate(System.currentTimeMillis());
                    cust.setValidationExpiresDate(0L);
                    cust.setLastUseDate(System.currentTimeMillis());
                    cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, cpi.getSite_id(),
                            "Phone " + calling_phone + ", code " + called_phone + " via Pool API"
                    );

                    customerManager.update(cust);

                    apiNasLogin(cpi.getSite_id(), cpi.getMac(), cust, "CALL_RECV_POOL");
                } else if (i == null) {
                    log.debug("CALL_RECV POOL got call from phone " + calling_phone + " via " + called_phone + ", currently not awaited");
                }
            }

        }

        // Counted for every call report, including one with an empty calling number.
        processedRecords.incrementAndGet();
    }

    /**
     * Payload: command at 0, unsigned 16-bit parameter at 1–2 used as the counter key, action at
     * 3, unsigned 32-bit counter at 4–7. Only command 0 is acted on; action 0 sets, 1 adds, and
     * any other combination is logged and counted but changes nothing.
     */
    private void handleCounterApiPacket(UDPMessage msg) {
        int cmd = msg.getPayloadI(0);
        int par = ByteUtil.getUShort(msg.getPayloadB(1, 2), 0);
        int action = msg.getPayloadI(3);
        int counter = (int)ByteUtil.getULong(msg.getPayloadB(4, 4), 0);

        log.debug("COUNTER_API cmd=" + (cmd == 0 ? "WLAN_CONNECTED" : cmd + "") +
                ", ssid=" + par + ", action=" + (action == 0 ? "set" : "add") + ", counter=" + counter);

        if (cmd == 0) { //CounterType.WLAN_CONNECTED
            if (action == 0) { //set
                counterManager.countEventSet(CounterType.WLAN_CONNECTED, par + "", counter);
            } else if (action == 1) { //add
                counterManager.countEventAdd(CounterType.WLAN_CONNECTED, par + "", counter);
            }
        }

        processedRecords.incrementAndGet();
    }

    /**
     * Resolves site, then access server, then chooses a login path by the server's type string;
     * each missing link ends with a debug log and no login. The first type logs in through the
     * device service with the captive-portal password. The second needs a cached connection for
     * the MAC and submits it to the controller service with a session timeout of 86400, or the
     * customer's maximum session time for the SMS validity when the connection carries auth
     * params.
     */
    public void apiNasLogin (String site_id, String mac, Customer cust, String where) {
        if (nas_api_login) {
            Site site = siteManager.find(site_id);
            if (site == null) {
                log.debug("Площадка '{}' для автоматического логина не найдена", site_id);
            } else {
                AccessServer as = accessServerManager.find(site.getAccess_server());
                if (as == null) {
                    log.debug("Сервер доступа не задан для площадки {}", site_id);
                } else {
                    switch (as.getType()) {
                        case "Mikrotik": {
                            log.debug("{} automatic login for MAC={} at NAS IP={}", where, mac, as.getIpOrRealIp());
                            mikrotikService.loginApi(as, cust, captiveportal_pass, "");
                            break;
                        }
                        case "UniFi": {
                            log.debug("{} automatic login for MAC={} at NAS IP={}", where, mac, as.getIpOrRealIp());
                            ConnectionInfo ci = cic.getByMac(mac);
                            if (ci == null) { //нет записи о подключении
                                log.debug("MAC address {} is not in cic", mac);
                            } else {
                                int session_timeout = 86400;
                                if (ci.getAm() != null) {
                                    AuthParams ap = ci.getAm().getAp();
                                    session_timeout = cust.getMaximumSessionTime(0, Utils.parseInt(ap.getSmsValidity()));
                                }

                                controllerApiService.submit(true, ci.getMac(), ci.getIp(), ci.getServer(), as,
                                        ci.getSite(), ci.getApMac(), session_timeout);
                            }
                            break;
                        }
                        default: {
                            log.debug("Сервер доступа '{}' для площадки {} не поддерживает автоматический логин по API",
                                    as.getPlace(), site_id);
                            break;
                        }
                    }
                }
            }
        }
    }

}
