/*
 * Handles captive-portal logins for Juniper access servers by exchanging RADIUS packets with the
 * NAS. handleAuth turns the portal's redirect parameters into a CpRequestItem and caches a
 * ConnectionInfo keyed by MAC. login later checks the customer, sends CoA requests built from the
 * access server's and the site's configured attribute lines, and records a session only if no CoA
 * failed. stopSession sends a disconnect request for a session. Each sent packet and each reply is
 * logged through the RADIUS service, and sends bump the RADIUS_COA counter.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.ByteUtil;
import com.pelvora.wnam.utils.PodRequest;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.CoaRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusUtil;

@Service
public class JuniperService implements SessionCloseable, LoginService, AuthHandler {

    private final Logger log = LoggerFactory.getLogger(JuniperService.class);
    
    @Autowired
    private CustomerManager customerManager;
    
    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private AccessServerManager accessServerManager;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private CounterManager counterManager;

    @Autowired
    private ConnectionInfoCache cic;

    @Autowired
    private WnamRadiusService radiusService;

    public JuniperService() {
    }

    @PostConstruct
    public void init() {
        log.info("BrasService started");
    }
   
    /**
     * Returns true only when the NAS at ci's server is registered with type "Juniper", the site
     * exists and is enabled, and no CoA was NAKed or errored. Attribute lines come from the access
     * server first, then the site, each "Name=value". A line without '=' acts as a separator: the
     * attributes gathered so far go out as one CoA and a new one starts. So "A=1\r\n\r\nB=2"
     * yields two packets. The loop stops at the first failure.
     */
    private boolean openJuniperAccess(ConnectionInfo ci) {
        log.debug("open Juniper access REQ for IP=" + ci.getIp() + ", MAC=" + ci.getMac() + ", SESS=" + ci.getSessionId() + ", at NAS_IP=" + ci.getServer());
        AccessServer as = accessServerManager.findByIp(ci.getServer());
        if (as != null && "Juniper".equals(as.getType())) {
            RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
            CoaRequest cr = new CoaRequest();
            String[] site_coa = {};
            Site site = siteManager.find(ci.getSite());
            if (site == null) {
                log.debug("Juniper: site not found!");
                return false;
            }
            if (!site.isEnabled()) {
                log.debug("Juniper: site is disabled!");
                return false;
            }
            RadiusParams rp = site.getRadiusParams();
            if (Utils.isData(rp.getCoaattr())) {
                site_coa = rp.getCoaattr().split("(\\r\\n)");
            }
            // Server attribute lines are always read; site lines are added only when the site
            // defines any.
            String[] as_coa = as.getRadiusParams().getCoaattr().split("(\r\n)");
            String[] attrs = (String[]) ArrayUtils.addAll(as_coa, site_coa);
            boolean fail = false;
            int avp=0;
            for (int i = 0; i < attrs.length && !fail; i++) {
                String[] parts = attrs[i].split("=",2);
                if (parts.length == 2) {
                    String value = "-";
                    try {
                        value = parts[1].trim();
                        // %IP% and %MAC% in a value are replaced with the client's address and
                        // MAC.
                        value = value.replaceAll("%IP%", ci.getIp()).replaceAll("%MAC%", ci.getMac());
                        if ("User-Password".equals(parts[0])) {
                            byte[] pass = RadiusUtil.getUtf8Bytes(value);
                            // The password is encoded with the server's shared secret and added as
                            // raw attribute type 2, so it skips the by-name path below.
                            pass = ByteUtil.encodePapPassword(pass, RadiusUtil.getUtf8Bytes(as.getRadiusParams().getSecret()));
                            // attribute type 2 = User-Password
                            RadiusAttribute acr = new RadiusAttribute(2, pass);
                            cr.addAttribute(acr);
                        } else if (parts[0].startsWith("Unisphere-Service-Activate")) {
                            // The name may carry a ":tag" suffix. For example,
                            // "Unisphere-Service-Activate:1=svc" adds attribute
                            // "Unisphere-Service-Activate" with the value prefixed by the char of
                            // code 1. Tag 0 or no suffix leaves the value as is.
                            int tag = 0;
                            int colon = parts[0].indexOf(':');
                            String attr;
                            if (colon != -1) {
                                attr = parts[0].substring(0, colon);
                                tag = Utils.parseInt(parts[0].substring(colon + 1));
                            } else {
                                attr = parts[0];
                            }
                            cr.addAttribute(attr, tag > 0 ? (char) tag + value : value);
                        } else {
                            cr.addAttribute(parts[0], value);
                        }
                    }
                    catch (IllegalArgumentException x) {
                        log.debug("Unknown CoA attribute (" + parts[0] + "), error: " + x.getMessage());
                    }
                    catch (Exception x) {
                        log.debug("Malformed CoA packet ('" + parts[0] + "','" + value + "'), error: " + x.getMessage());
                    }
                } else {
                    // An empty packet makes sendCoa return false without sending, so repeated
                    // separators are harmless. avp still counts each boundary, including ones
                    // where nothing was sent.
                    fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), ci.getSessionId(), as);
                    avp++;
                    cr = new CoaRequest();
                }
            }
            // Sends the attributes left after the last separator. After a failure, cr was just
            // reset, so nothing more is sent and fail stays true.
            if (!cr.getAttributes().isEmpty()) {
                fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), ci.getSessionId(), as);
                avp++;
            }
            rc.close();
            if (!fail) {
                log.debug("open Juniper access SUCCESS for IP=" + ci.getIp() + ", MAC=" + ci.getMac() + ", SESS=" + ci.getSessionId() + ", num_avp=" + avp);
                return true;
            } else {
                log.debug("open Juniper access FAIL for IP=" + ci.getIp() + ", MAC=" + ci.getMac() + ", SESS=" + ci.getSessionId() + ", NAS_IP=" + (ci.getServer() != null ? ci.getServer() : "-") + ", num_avp=" + avp);
            }
        } else {
            log.debug("Juniper no NAS_IP=" + ci.getServer());
        }
        return false;
    }

    /**
     * Returns true for failure: a COA_NAK reply, a timeout or an I/O error. An ACK, no reply at
     * all, or an empty packet gives false. Only the part of the session id before the first '-' is
     * sent, e.g. "abc-7f" becomes "abc".
     */
    private boolean sendCoa(RadiusClient rc, CoaRequest cr, int port, String sess_id, AccessServer as) {
        if (cr.getAttributes().isEmpty()) {
            return false;
        }
        counterManager.countEvent(CounterType.RADIUS_COA, "");
        if (Utils.isData(sess_id)) {
            if (sess_id.contains("-")) {
                cr.addAttribute("Acct-Session-Id", sess_id.substring(0, sess_id.indexOf('-')));
            } else {
                cr.addAttribute("Acct-Session-Id", sess_id);
            }
        }
        rc.setRetryCount(3);
        boolean fail = false;
        radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), cr);
        try {
            // Each attempt waits one second, with the retry count of 2 set just below taking
            // effect.
            rc.setSocketTimeout(1000);
            rc.setRetryCount(2);
            RadiusPacket response = rc.communicate(cr, port);
            // A null reply leaves fail false and counts as success.
            if (response != null) {
                radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), response);
                fail = response.getPacketType() == RadiusPacket.COA_NAK;
            }
            
        } catch (RadiusException |IOException x) {
            fail = true;
            x.printStackTrace();
        }
        return fail;
    }

    @Override
    public int stopSession(AccessServer as, Session s) {
        log.debug("stop Juniper session PoD REQ for IP=" + s.getIp() + ", MAC=" + s.getMac());
        RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
        PodRequest pod = new PodRequest();

        boolean fail = false;
        counterManager.countEvent(CounterType.RADIUS_COA, "");
        if (Utils.isData(s.getId())) {
            if (s.getId().contains("-")) {
                pod.addAttribute("Acct-Session-Id", s.getId().substring(0, s.getId().indexOf('-')));
            } else {
                pod.addAttribute("Acct-Session-Id", s.getId());
            }
        }
        String resp = "";
        radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), pod);
        try {
            rc.setSocketTimeout(1000);
            rc.setRetryCount(2);
            RadiusPacket response = rc.communicate(pod, as.getRadiusParams().getPort());
            if (response != null) {
                radiusService.logRadiusCoaPacket(as.getIpOrRealIp(), response);
                resp = response.getPacketTypeName();
                fail = response.getPacketType() == RadiusPacket.DISCONNECT_NAK;
            }
        } catch (RadiusException | IOException x) {
            fail = true;
            x.printStackTrace();
        }
        rc.close();
        log.debug("stop Juniper session PoD " + (fail ? "FAIL" : "SUCCESS") + " for IP=" + s.getIp() + ", MAC=" + s.getMac() + ", SESS=" + s.getId() + ", RESP=" + resp);
        return fail ? 0 : 1;
    }

    /**
     * Reuses the first session that sessionManager.findRecent returns for this MAC with window
     * 180; otherwise it builds a new one. The generated id joins the current millis with the last
     * MAC octets, lowercased and without colons. With now=1000 and MAC "AA:BB:CC:DD:EE:FF",
     * substring(9) gives "DD:EE:FF", so the id is "1000-ddeeff". This needs a MAC of at least nine
     * characters, and is used only when the connection carries no session id. The session is
     * passed to update in both cases.
     */
    private void addSessionCi(Customer cust, ConnectionInfo ci) {
        long now = System.currentTimeMillis();
        List<Session> sess_list = sessionManager.findRecent(ci.getMac(), now, 180);
        Session sess;
        if (sess_list.size() == 0) {
            sess = new Session();
            String session_id = now + "-" + ci.getMac().substring(9).toLowerCase().replace(":", "");
            sess.setId(ci.getSessionId() != null ? ci.getSessionId() : session_id);
            sess.setIp(ci.getIp());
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
    }

    @Override
    public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
        if (customerManager.isCustomerBlocked(customer)) {
            throw new ResponseException("Доступ запрещён, учётная запись вашего устройства блокирована", false);
        }
        if (ci.getClientId() != null) {
            customer.setClientId(ci.getClientId());
        }

        boolean result = openJuniperAccess(ci);
        if (result) {
            addSessionCi(customer, ci);
            return SUCCESS_REDIRECT;
        }
        throw new ResponseException("Ошибка авторизации в сети, попробуйте позже", true);
    }

    @Override
    public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
        CpRequestItem cri = new CpRequestItem();
        
        cri.vendor = AccessServer.Vendor.JUNIPER;
        cri.username = request.getParameter("user-mac").toUpperCase();  //username = MAC
        cri.ip = request.getParameter("user-ip");
        cri.server = request.getParameter("nas");
        cri.server_identity2 = request.getParameter("port");
        // Keeps the text between the first ':' and the next '/' after it. "xe-1:100/5" gives
        // colon=4 and slash=8, so the result is "100". Without a colon the text is taken from
        // index 0; without a later '/' substring throws.
        int colon = cri.server_identity2.indexOf(':');
        int slash = cri.server_identity2.indexOf('/',colon);
        cri.server_identity2 = cri.server_identity2.substring(colon+1, slash);

        boolean rb = false;
        // A cached entry is reused only if it already knows its server. Otherwise a fresh one is
        // built from this request and cached, and rb marks it for the log.
        ConnectionInfo ci = cic.getByMac(cri.username);
        if (ci == null || ci.getServer() == null) {
            ci = new ConnectionInfo();
            ci
                    .setMac(cri.username)
                    .setUsername(cri.username)
                    .setIp(cri.ip)
                    .setServer(cri.server)
                    .setPortId(cri.server_identity2)
                    .setSessionId(request.getParameter("sess"));
            rb = true;
            cic.put(ci);
        }
        
        // The key of the cached or new entry is what ties the later login back to this connection.
        cri.key = ci.getKey();
        
        log.debug("CP juniper redirect: IP=" + cri.ip + ", MAC=" + ci.getMac() + ", EXT_SITE='" + cri.server_identity2+ "', sess_id=" +ci.getSessionId()+ (rb?" [RB]":""));
        
        return cri;
    }

}
