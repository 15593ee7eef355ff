/*
 * Connects captive-portal logins to access servers of type "ALU". handleAuth builds a request item
 * from the redirect parameters, or from the cached connection when no MAC is given. login then
 * calls openAluAccess, which sends RADIUS CoA requests to the NAS. On success, openAluAccess
 * stores the customer, a new session and an AUTH log entry. Separately, CheckTask runs
 * checkAluSessions on a schedule to push a default SLA profile to sessions that have completed a
 * full session-length period. aluDefaultProfile, read once in init, controls whether that check
 * does anything.
 */
package com.pelvora.wnam.services.vendors;

import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.DomruUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.tinyradius.packet.CoaRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@Service
public class AluService implements LoginService, AuthHandler {
	private final Logger log = LoggerFactory.getLogger(AluService.class);
	@Autowired private CustomerManager customerManager;
	@Autowired private SessionManager sessionManager;
	@Autowired private AccessServerManager accessServerManager;
	@Autowired private SiteManager siteManager;
	@Autowired private DomruBillingManager domruBillingManager;
	@Autowired private CmdServiceLogManager cmdServiceLogManager;
	@Autowired private AppParameterManager environment;
	@Autowired private CounterManager counterManager;
	@Autowired private ConnectionInfoCache cic;
	@Autowired private ScheduledService scheduledService;
	/**
	 * SLA profile string pushed by checkAluSessions; an empty value means the periodic reset is
	 * skipped.
	 */
	private String aluDefaultProfile;

	@PostConstruct public void init() { 
		log.info("AluService started");
		this.aluDefaultProfile = environment.getProperty("alu_default_profile", "");
		// Registers CheckTask under a fixed name with 60 and 60 as its timing arguments; each run
		// calls checkAluSessions.
		scheduledService.scheduleTask("alu_service_check_task", new CheckTask(), 60, 60);
	}
	
	/**
	 * Opens access for a customer by sending CoA requests to the NAS that served the connection,
	 * then records the customer, the session and an AUTH log entry. It returns with only a debug
	 * log when the site is missing or disabled, the customer is null, the NAS is unknown or of
	 * another type, or billing authorisation fails.
	 */
	private void openAluAccess(Customer cust, ConnectionInfo ci) {
		this.log.debug("open ALU access REQ for IP=" + ci.getIp()
				+ ", MAC=" + ci.getMac() + ", NAS_IP=" + ci.getServer() + ", SessionID=" + ci.getSessionId());
		AccessServer as = accessServerManager.findByIp(ci.getServer());
		Site site = siteManager.find(ci.getSite());
		if (site == null) {
			this.log.debug("ALU: site not found!");
			return;
		}
		if (!site.isEnabled()) {
			this.log.debug("ALU: site is disabled!");
			return;
		}
		if (cust == null) {
			this.log.debug("ALU: customer is not yet created!");
			return;
		}
		// Site-level CoA attributes are whitespace-separated name=value pairs, appended after the
		// server-level ones.
		String [] site_coa = new String[0];
		RadiusParams rp = site.getRadiusParams();
		if (rp.getCoaattr() != null && !"".equals(rp.getCoaattr()))
			site_coa = rp.getCoaattr().split("\\s+");
		if (as != null && "ALU".equals(as.getType())) {
			RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
			boolean fail;
			CoaRequest cr = new CoaRequest();
			String a[] = new String[0];
			String coa_attr = as.getRadiusParams().getCoaattr();
			// Attribute source, first match wins: attributes already attached to the connection,
			// then those returned by billing when the NAS has a billing id, then the NAS's own CoA
			// text split on CRLF.
			if (ci.getCoaAttributes() != null)
				a = ci.getCoaAttributes();
			else if (as.getRadiusParams().getBillingId() != null && as.getRadiusParams().getBillingId().length() > 0) {
				DomruBilling billing = domruBillingManager.find(as.getRadiusParams().getBillingId()); 
				DomruUtils.AuthReponse ar;
				String g = "";
				// A customer with this sms code authenticates with login and password; any other
				// customer is handled as a guest by phone, and "Guest" is added to the failure
				// log.
				if ("DOMRU".equals(cust.getSmsCode()))
					ar = DomruUtils.domruBillingAuth(ci, cust.getLogin(), cust.getPassword(), site, billing);
				else { // guest customer
					ar = DomruUtils.domruBillingGuestAuth(ci, cust.getPhone(), site, billing);
					g = "Guest";
				}
				if (ar.status != DomruUtils.Status.SUCCESS) {
					this.log.debug("open ALU access domruBilling" + g + "Auth failure: " + ar.full_text); 
					return;
				}
				a = ar.coaAttrs;
			}
			else if (coa_attr != null && coa_attr.length() > 0)
				a = coa_attr.split("(\r\n)");
			a = (String[]) ArrayUtils.addAll(a, site_coa);
			fail = false;
			// An entry of the form name=value is added to the current request. An entry without
			// '=' (such as an empty line) ends that request: the gathered attributes are sent and
			// a new request starts. For {"A=1", "", "B=2"}, two requests go out, one with A and
			// one with B. The loop stops at the first failed send.
			for (int i = 0; i < a.length && !fail; i++) {
				// The limit of 2 keeps any further '=' as part of the value.
				String b[] = a[i].split("=", 2);
				if (b.length == 2) {
					try {
						cr.addAttribute(b[0], b[1].trim());
					} catch (IllegalArgumentException x) {
						this.log.debug("Unknown COA attribute or value (" + b[0] + "), error: " + x.getMessage());
					}
					this.log.debug("ALU COA attr " + i + " " + b[0] + "=" + b[1].trim());
				} else {
					fail = sendCoaAlu(rc, cr, as.getRadiusParams().getPort(), ci.getIp(), ci.getMac(), ci.getSessionId());
					cr = new CoaRequest();
				}
			}
			// Sends whatever followed the last separator; if a send inside the loop failed, cr was
			// reset to empty, so nothing is sent and the failure stands.
			if (!cr.getAttributes().isEmpty()) {
				fail = sendCoaAlu(rc, cr, as.getRadiusParams().getPort(), ci.getIp(), ci.getMac(), ci.getSessionId());
			}
			rc.close();
			// On success, the customer gets the connection's IP, client id and a fresh last-use
			// time, and a new session starts with zero traffic counters. The log entry is written
			// before the customer and session are updated.
			if (!fail) {
				this.log.debug("open ALU access (" + a.length + " attributes) SUCCESS for IP=" + ci.getIp()
						+ ", MAC=" + ci.getMac() + ", SessionId=" + ci.getSessionId());
				cust.setIp(ci.getIp());
				cust.setClientId(ci.getClientId());
				cust.setLastUseDate(System.currentTimeMillis());
				Session sess = new Session();
				sess.setId(ci.getSessionId());
				sess.setIp(ci.getIp());
				sess.setServer(ci.getServer());
				sess.setStartTime(System.currentTimeMillis());
				sess.setMac(ci.getMac());
				sess.setCustomerId(cust.getId());
				sess.updateSocnetFromCust(cust);
				sess.setReceived(0);
				sess.setSent(0);
				sess.setSiteId(site.getId());
				sess.setAp_name(ci.getServer() + " (ALU)");
				Properties prop = new java.util.Properties();
				prop.setProperty("IP", ci.getIp());
				prop.setProperty("MAC", ci.getMac());
				if (cust.getClientId() != null)
					prop.setProperty("ClientId", cust.getClientId());
				prop.setProperty("Site", sess.getSiteId());
				prop.setProperty("SessionId", sess.getId());
				cmdServiceLogManager.create(new CmdServiceLog("AUTH", prop));
				customerManager.update(cust);
				sessionManager.update(sess);
			} else
				this.log.debug("open ALU access (" + a.length + " attributes) FAIL for IP=" + ci.getIp()
						+ ", MAC=" + ci.getMac() + ", NAS_IP=" + ci.getServer());
		} else
			this.log.debug("ALU no NAS_IP=" + ci.getServer());
	}
	
	/**
	 * Completes and sends one CoA request, returning true only for a NAK reply or a RADIUS or IO
	 * error. An empty request is not sent and counts as success. The session is identified by
	 * Acct-Session-Id when an id is known, otherwise by framed IP and calling-station MAC.
	 */
	private boolean sendCoaAlu(RadiusClient rc, CoaRequest cr, int port, String ip, String mac, String session_id) {
		if (cr.getAttributes().isEmpty())
			return false;
		// Every attempted CoA is counted, whether or not it succeeds.
		counterManager.countEvent(CounterType.RADIUS_COA, "");
		if (session_id == null) {
			cr.addAttribute("Framed-IP-Address", ip);
			cr.addAttribute("Calling-Station-Id", mac);
		} else {
			// Only the part before the first '-' is sent, so "A1B2-7" becomes "A1B2".
			if (session_id.contains("-"))
				cr.addAttribute("Acct-Session-Id", session_id.substring(0, session_id.indexOf('-')));
			else
				cr.addAttribute("Acct-Session-Id", session_id);
		}
		rc.setRetryCount(3);
		boolean fail = false;
		try {
			// Each attempt waits up to 1000 ms, and the retry count in force is the later value of
			// 2.
			rc.setSocketTimeout(1000);
			rc.setRetryCount(2);
			fail = rc.communicate(cr, port).getPacketType() == RadiusPacket.COA_NAK;
		} catch (RadiusException | IOException x) {
			fail = true;
		}
		return fail;
	}
	
	/**
	 * Pushes the default SLA profile to active sessions that have just completed a full site
	 * session-length period. It does nothing while the scheduler denies tasks, when no access
	 * server has type "ALU", or when no default profile is configured. The first matching server
	 * is used for every session.
	 */
	public void checkAluSessions() {
		if (scheduledService.isDenyRunTasks()) return;
		// Per-run cache of each site's timeout in minutes, with 0 meaning no limit, so limit
		// params are read only once per site in each run.
		Map<String, Integer> sess_timeout_cache = new HashMap<>();
		AccessServer as = null;
		for (AccessServer as1 : accessServerManager.findAll())
			if (as1.getType().equals("ALU")) {
				as = as1;
				break;
			}
		if (this.aluDefaultProfile.length() > 0 && as != null) {
			RadiusClient rc = new RadiusClient(as.getIpOrRealIp(), as.getRadiusParams().getSecret());
			long now = System.currentTimeMillis();
			Collection<Session> sa = sessionManager.findActive();
			for (Session sess : sa) {
				Site site = siteManager.find(sess.getSiteId());
				// Sessions whose site no longer exists are skipped.
				if (site == null) continue;
				Integer timeout = sess_timeout_cache.get(site.getId());
				if (timeout == null) {
					LimitParams lp = siteManager.getLimitParams(site);
					if (lp.isCheckSessLength() && lp.getSessLength() > 0)
						timeout = lp.getSessLength();
					else
						timeout = 0;
					sess_timeout_cache.put(site.getId(), timeout);
				}
				if (timeout > 0) {
					// Converts minutes to seconds. For example, 30 minutes gives 1800; a session
					// 1830 s old has one full period with 30 s over, so it gets the CoA. At 1900 s
					// it is 100 s over and is left alone.
					timeout = timeout * 60;
					int sess_length = (int)((now - sess.getStartTime()) / 1000);
					int num_full_sess = sess_length / timeout;
					// reset to the default profile during the first minute after each full session period
					if (num_full_sess >= 1 && sess_length - num_full_sess * timeout <= 60) {
						CoaRequest cr = new CoaRequest();
						cr.addAttribute("Alc-SLA-Prof-Str", this.aluDefaultProfile);
						boolean fail = sendCoaAlu(rc, cr, as.getRadiusParams().getPort(), sess.getIp(), sess.getMac(), sess.getId());
						log.debug("modify ALU profile by timeout: MAC=" + sess.getMac() + ", SessionId=" + sess.getId()
								+ ", sess_length=" + sess_length  + " sec, num_full_sess=" + num_full_sess + ", result=" + (!fail ? "OK" : "FAIL"));
					}
				}
			}
			rc.close();
		}
	}
	
	/**
	 * Returns the NAS-side success response whatever openAluAccess did, because failures there are
	 * only logged.
	 */
	@Override public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) {
		openAluAccess(customer, ci);
		return LoginService.SUCCESS_LOGIN_AT_NAS;
	}
	
	/**
	 * Builds the captive-portal request item from the redirect parameters ip, orig_url, mac,
	 * server, sap and sub.
	 */
	@Override public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.vendor = AccessServer.Vendor.ALU;
		cri.ip = request.getParameter("ip");
		// A missing or loopback ip parameter falls back to the address taken from the request
		// itself.
		if (cri.ip == null || "127.0.0.1".equals(cri.ip))
			cri.ip = Utils.getIpFromRequest(request);
		if (cri.ip == null)
			throw new ResponseException("Не передан IP адрес абонента", false);
		cri.dst = request.getParameter("orig_url");
		cri.username = request.getParameter("mac");
		cri.server = request.getParameter("server");				cri.server_identity = request.getParameter("sap");
		cri.client_identity = request.getParameter("sub");			cri.ap_identity = "";
		// Without a mac parameter, the remaining fields come from the cached connection for this
		// IP. The session id is carried in domain, and the site is resolved only when the server
		// is a known access server.
		if (cri.username == null) {
			ConnectionInfo ci = cic.updateEntryIp(cri.ip, null, cri.server);
			if (ci == null)
				throw new ResponseException("По адресу " + cri.ip + " нет кэшированной записи с BRAS", false);
			cri.username = ci.getMac();
			cri.client_identity = ci.getClientId();
			cri.server_identity = ci.getPortId();
			cri.server = ci.getServer();
			cri.domain = ci.getSessionId();
			AccessServer as = accessServerManager.findByIp(cri.server);
			if (as != null)
				cri.site = siteManager.findByIpAndAsAndPort(cri.ip, as, cri.server_identity);
		}
		// The username is stored in upper case, whether it came from the parameter or from the
		// cache.
		cri.username = cri.username.toUpperCase();
	    log.debug("CP alu clicked: username=" + cri.username + ", ip=" + cri.ip + ", server=" + cri.server
	    		+ ", sap=" + cri.server_identity + ", sub=" + cri.client_identity + ", dst='" + cri.dst + "'");
	    return cri;
	}

	/**
	 * Deserialized copies get the local AluService injected by Hazelcast's Spring support; the
	 * field is transient, so the service is not serialized with the task.
	 */
	@SpringAware
	static class CheckTask implements Runnable, Serializable {
		private static final long serialVersionUID = -2576874726402134119L;
		private transient AluService aluService;
		@Autowired public void setAluService(AluService aluService) { this.aluService = aluService; }

		@Override public void run() {
			aluService.checkAluSessions();
		}
	}
}
