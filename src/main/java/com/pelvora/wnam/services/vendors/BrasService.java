/*
 * Grants and revokes captive-portal access on ISG access servers over RADIUS. handleAuth builds a
 * request item from the connection-cache entry found by the client's IP. login rejects blocked
 * customers, then openIsgAccess sends CoA packets built from the access server's and the site's
 * CoA attribute lines, and on success records a session. stopIsgSession replays the access
 * server's lines with account-logon turned into account-logoff, while stopSession sends one
 * PodRequest carrying only the accounting session id. sendCoa is shared by both CoA paths and
 * counts every packet it sends.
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
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.CoaRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusUtil;

@Service
public class BrasService implements SessionCloseable, LoginService, AuthHandler {

	private final Logger log = LoggerFactory.getLogger(BrasService.class);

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
	
	@PostConstruct
	public void init() {
		log.info("BrasService started");
	}

	/**
	 * Returns true only when the NAS at ci.getServer() has type "ISG", the site exists and is
	 * enabled, and every CoA packet sent got no NAK or error. Each "name=value" line is added to
	 * the current packet, and a line without "=" sends the packet gathered so far and starts a new
	 * one. For lines "A=1", "", "B=%IP%" two packets go out, A at the blank line and B after the
	 * loop, giving num_avp=2.
	 */
	private boolean openIsgAccess(ConnectionInfo ci) {
		log.debug("open ISG access REQ for IP="+ci.getIp()+", MAC="+ci.getMac()+", SESS="+ci.getSessionId()+", at NAS_IP="+ci.getServer());
		AccessServer as = accessServerManager.findByIp(ci.getServer());
		if(as!=null && "ISG".equals(as.getType())) {
			RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
			CoaRequest cr = new CoaRequest();
			String[] site_coa = new String[0];
			Site site = siteManager.find(ci.getSite());
			if(site==null) {
				log.debug("ISG: site not found!");
				return false;
			}
			if(!site.isEnabled()) {
				log.debug("ISG: site is disabled!");
				return false;
			}
			RadiusParams rp = site.getRadiusParams();
			if(Utils.isData(rp.getCoaattr())) site_coa = rp.getCoaattr().split("(\\r\\n)");
			String[] as_coa = as.getRadiusParams().getCoaattr().split("(\r\n)");
			// Access-server lines come first, so site attributes follow them in the same or later
			// packets.
			String[] coaAttrs = (String[]) ArrayUtils.addAll(as_coa, site_coa);
			boolean fail = false;
			int avp=0;
            // Sending stops at the first failed packet; the remaining lines are not processed.
            for (int i = 0; i < coaAttrs.length && !fail; i++) {
                String parts[] = coaAttrs[i].split("=", 2);
                if (parts.length == 2) {
                    String value = "-";
                    try {
                    	value = parts[1].trim();
                    	// %IP% and %MAC% in a value are replaced with the client's IP and MAC.
                    	value = value.replaceAll("%IP%", ci.getIp()).replaceAll("%MAC%", ci.getMac());
                    	if("User-Password".equals(parts[0])) {
                    		// The password is PAP-encoded with the access server's shared secret
                    		// and added as a raw attribute, so the encoded bytes are sent
                    		// unchanged instead of being added by name.
                    		byte encodedPapPassword[] = RadiusUtil.getUtf8Bytes(value);
                    		encodedPapPassword = ByteUtil
                    				.encodePapPassword(encodedPapPassword, RadiusUtil.getUtf8Bytes(as.getRadiusParams().getSecret()));
                        	RadiusAttribute acr = new RadiusAttribute(2, encodedPapPassword);
                        	cr.addAttribute(acr);
                    	} else {
                    		cr.addAttribute(parts[0], value);
                    	}
            		} catch (IllegalArgumentException x) {
            			// An attribute name that addAttribute rejects is logged and skipped, and
            			// the rest of the packet is still built.
            			log.debug("Unknown CoA attribute ("+parts[0]+"), error: "+x.getMessage());
            		} catch(Exception x) {
            			log.debug("Malformed CoA packet ('"+parts[0]+"','"+value+"'), error: "+x.getMessage());
            		}
            	} else {
					// Consecutive separator lines still increase avp, because sendCoa returns
					// without sending when the packet is empty.
					fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), ci.getSessionId());
					avp++;
					cr = new CoaRequest();
            	}
            }
            // Sends any attributes left after the last separator line.
            if(!cr.getAttributes().isEmpty()) {
            	fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), ci.getSessionId());
            	avp++;
            }
            rc.close();
            if(!fail) log.debug("open ISG access SUCCESS for IP="+ci.getIp()+", MAC="+ci.getMac()+", SESS="+ci.getSessionId()+", num_avp="+avp);
            else log.debug("open ISG access FAIL for IP="+ci.getIp()+", MAC="+ci.getMac()+", SESS="+ci.getSessionId()+", NAS_IP="+ (ci.getServer()!=null ? ci.getServer() : "-")+", num_avp="+avp);
            return !fail;
		} else {
			log.debug("ISG no NAS_IP="+ci.getServer());
		}
		return false;
	}
	
	/**
	 * Returns true on failure, the reverse of openIsgAccess. An empty packet returns false, is not
	 * sent and is not counted. When the session id contains '-', only the part before the first
	 * '-' goes into Acct-Session-Id, so "1000-ddeeff" becomes "1000", matching the ids
	 * addSessionCi builds.
	 */
	private boolean sendCoa(RadiusClient rc, CoaRequest cr, int port, String sess_id) {
		if(cr.getAttributes().isEmpty()) return false;
		counterManager.countEvent(CounterType.RADIUS_COA, "");
		if(Utils.isData(sess_id)) {
			if(sess_id.contains("-")) {
				cr.addAttribute("Acct-Session-Id", sess_id.substring(0, sess_id.indexOf('-')));
			} else cr.addAttribute("Acct-Session-Id", sess_id);
		}
		rc.setRetryCount(3);
		boolean fail=false;
		try {
			// The request is made with a 1000 ms socket timeout and a retry count of 2.
			rc.setSocketTimeout(1000);
			rc.setRetryCount(2);
			RadiusPacket response = rc.communicate(cr, port);
			// Only a CoA-NAK reply is a failure; any other reply type counts as success, while a
			// RadiusException or IOException counts as failure.
			fail = response.getPacketType() == RadiusPacket.COA_NAK;
		} catch (RadiusException | IOException x) { fail=true; x.printStackTrace(); }
		return fail;
	}
	
	/**
	 * Uses only the access server's CoA lines, without the site's lines, and cuts packets at lines
	 * without "=" as openIsgAccess does. Returns 1 on success and 0 on failure.
	 */
	public int stopIsgSession(AccessServer as, Session s) {
		log.debug("stop ISG session REQ for IP="+s.getIp()+", MAC="+s.getMac());
		RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
		CoaRequest cr = new CoaRequest();
		String coaLines[] = as.getRadiusParams().getCoaattr().split("(\r\n)");
		boolean fail=false;
		int avp=0;
		for (int i = 0; i < coaLines.length && !fail; i++) {
            String parts[] = coaLines[i].split("=", 2);
            if (parts.length == 2) {
                String value = "-";
                try {
                	value = parts[1].trim();
                	value = value.replaceAll("%IP%", s.getIp()).replaceAll("%MAC%", s.getMac());
                	if("User-Password".equals(parts[0])) {
                		// User-Password lines are left out of the logoff packets.
                		;
                	} else {
                		// Only a value exactly equal to the logon command is swapped; every other
                		// value is sent unchanged.
                		if("subscriber:command=account-logon".equals(value)) value="subscriber:command=account-logoff";
                		cr.addAttribute(parts[0], value);
                		log.debug("CoA add attribute: '"+parts[0]+"', value: '"+value+"'");
                	}
        		} catch (IllegalArgumentException x) {
        			log.debug("Unknown CoA attribute ("+parts[0]+"), error: "+x.getMessage());
        		} catch(Exception x) {
        			log.debug("Malformed CoA packet ('"+parts[0]+"','"+value+"'), error: "+x.getMessage());
        		}
        	} else {
        		fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), s.getId());
				cr = new CoaRequest();
				avp++;
        	}
		}
		if(!cr.getAttributes().isEmpty()) {
        	fail = sendCoa(rc, cr, as.getRadiusParams().getPort(), s.getId());
        	avp++;
        }
		rc.close();
		if(!fail) log.debug("stop ISG session SUCCESS for IP="+s.getIp()+", MAC="+s.getMac()+", SESS="+s.getId()+", num_avp="+avp);
		else log.debug("open ISG access FAIL for IP="+s.getIp()+", MAC="+s.getMac()+", SESS="+s.getId()+", num_avp="+avp);
		return fail ? 0 : 1;
	}
	
	@Override
	public int stopSession(AccessServer as, Session s) {
		log.debug("stop ISG session PoD REQ for IP="+s.getIp()+", MAC="+s.getMac());
		RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
		PodRequest pod = new PodRequest();
		boolean fail=false;
		counterManager.countEvent(CounterType.RADIUS_COA, "");
		if(Utils.isData(s.getId())) {
			if(s.getId().contains("-")) {
				pod.addAttribute("Acct-Session-Id", s.getId().substring(0, s.getId().indexOf('-')));
			} else pod.addAttribute("Acct-Session-Id", s.getId());
		}
		String resp="";
		try {
			rc.setSocketTimeout(1000);
			rc.setRetryCount(2);
			RadiusPacket response = rc.communicate(pod, as.getRadiusParams().getPort());
			resp = response.getPacketTypeName();
			fail = response.getPacketType() == RadiusPacket.DISCONNECT_NAK;
		} catch (RadiusException | IOException x) { fail=true; x.printStackTrace(); }
		rc.close();
		log.debug("stop ISG session PoD "+(fail ? "FAIL" : "SUCCESS")+" for IP="+s.getIp()+", MAC="+s.getMac()+", SESS="+s.getId()+", RESP="+resp);
		return fail ? 0 : 1;
	}
	
	private void addSessionCi(Customer cust, ConnectionInfo ci) {
		long now = System.currentTimeMillis();
		// A session already found for this MAC is reused and stored again unchanged; only when
		// none is found is a new one built.
		List<Session> sess_list = sessionManager.findRecent(ci.getMac(), now, 180);
		Session sess;
		if(sess_list.size()==0) {
			sess = new Session();
			// For MAC "AA:BB:CC:DD:EE:FF" and now=1000, substring(9) gives "DD:EE:FF" and the
			// generated id is "1000-ddeeff". This id is used only when the connection has no
			// session id of its own.
			String session_id = now+"-"+ci.getMac().substring(9).toLowerCase().replace(":", "");
			sess.setId(ci.getSessionId()!=null ? ci.getSessionId() : session_id);
			sess.setIp(ci.getIp());
			sess.setServer(ci.getServer());
			sess.setStartTime(now);
			sess.setMac(ci.getMac());
			sess.setCustomerId(cust.getId());
			sess.updateSocnetFromCust(cust);
			sess.setSiteId(ci.getSite()!=null ? ci.getSite() : "");
		} else {
			sess = sess_list.get(0);
		}
		// Storage failures are only logged, so login still returns success after access has been
		// opened.
		try {
			sessionManager.update(sess);
		} catch (DuplicateKeyException x) {
			log.debug("addSessionCi duplicate key {}", sess.getId());
		} catch(Exception x) {
			log.error("addSessionCi failed to store session {}", sess.getId(), x);
		}
	}
	
	@Override
	public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
		if(customerManager.isCustomerBlocked(customer)) {
			throw new ResponseException("Доступ запрещён, учётная запись вашего устройства блокирована",false);
		}
		if(ci.getClientId()!=null) customer.setClientId(ci.getClientId());
		boolean result = openIsgAccess(ci);
		if(result) {
			addSessionCi(customer, ci);
			return SUCCESS_REDIRECT;
		} else {
			throw new ResponseException("Ошибка авторизации в сети, попробуйте позже", true);
		}
	}

	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.vendor = AccessServer.Vendor.ISG;
    	cri.ip = Utils.getIpFromRequest(request);
    	ConnectionInfo ci = cic.getByIp(cri.ip);
    	if(ci!=null && ci.getServer()!=null) {
    		if(ci.getMac()==null) { // абонента нет в таблице DHCP
    			throw new ResponseException("Ошибка обработки запроса, абонента нет в таблице DHCP ("+cri.ip+")", true);
    		}
	    	cri.key = ci.getKey();
			log.debug("CP isg redirect: IP="+ci.getIp()+", MAC="+ci.getMac()+", ID='"+ci.getClientId()+"', sess_id="+ci.getSessionId());
			cri.username = ci.getMac();
			ci.setUsername(ci.getMac())
			.setServerVendor(AccessServer.Vendor.ISG);
			cri.client_identity = ci.getClientId();
	    	cri.server = ci.getServer();
	    	if(cri.server==null) cri.server = request.getParameter("server");
	    	if(cri.server==null) cri.server = "";
	    	// A missing dst parameter becomes an empty string.
	    	cri.dst = request.getParameter("dst");
	    	if(cri.dst==null) cri.dst = "";
			cri.server_identity = "localhost";
			cri.ap_identity = "";
			// site_id and server_identity2 both take the connection's port id.
			cri.site_id = ci.getPortId();
			cri.server_identity2 = ci.getPortId();
	    } else {
	    	throw new ResponseException("Ошибка обработки запроса, абонента нет в таблице BRAS ("+cri.ip+")", true);
	    }
    	return cri;
	}
}
