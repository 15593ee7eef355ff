/*
 * Runs a line-based TCP command service that answers access (AUTH) and accounting (ACCT) requests,
 * DHCP commit notices and SMS or call confirmations. An accept thread hands each client socket to
 * a fixed pool of HandlerTask workers. Each input line becomes a Properties map that process_cmd2
 * normalizes into MAC, IP, NAS, session ID and user, then dispatches to authCmd, acctCmd, dhcpCmd
 * or recvCmd. The handler's string result, either "OK" with newline-separated reply attributes or
 * "FAIL reason", is written back to the client. authCmd resolves a site through detectSite and
 * builds per-server-type reply attributes in applyNasLimits, while acctCmd creates and updates
 * Session records, traffic totals and downstream SORM, notification and external-accounting work.
 * init must run first, because it starts the threads, including the single host-name lookup
 * consumer fed through a bounded queue, and loads the configuration fields that every handler
 * reads; destroy stops all of them.
 */
package com.pelvora.wnam.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.roscongress.RoscongressService;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.services.vendors.BluesocketService;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;
import me.legrange.mikrotik.ResultListener;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@Service
public class WnamCmdService {
	/**
	 * Worker threads per available processor. The pool is sized processors × 4, so 8 cores give 32
	 * threads. Each HandlerTask keeps its thread until its socket closes, so this size also caps
	 * how many client connections are served at the same time.
	 */
	private static final int THREAD_PER_PROCESSOR = 4;

	private static final String AUTH_NO_CUST = "Authorization request for nonexisting customer";
	private static final String AUTH_INVALID_AUTH = "Authorization request for existing customer which authorization is expired";
	/**
	 * Stored as the Message entry in the command log when a request arrives after the license has
	 * expired.
	 */
	private static final String PROCESS_ERR = "Your license has expired. Request cannot be processed.";
	/**
	 * Fixed TCP port that the accept thread binds. If the bind fails, the failure is logged and
	 * that thread calls destroy.
	 */
	private static final int SERVER_PORT = 20001;
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * API connections keyed by NAS IP and reused across host-identity lookups. An entry is removed
	 * and closed whenever a lookup or its listener reports an error, and the next lookup for that
	 * NAS reconnects.
	 */
	private final HashMap<String, ApiConnection> mk_api_con = new HashMap<>();
	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through formatDate, which locks this
	 * instance. The yyMMdd pattern produces the six-digit date that is embedded in extended
	 * session IDs.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	/**
	 * Constant switch for the trace timing lines around authCmd and acctCmd.
	 */
	private final boolean log_timing = false;
	protected ExecutorService pool;
	/**
	 * Cleared by destroy. The accept loop, each HandlerTask loop and the host-identity loop test
	 * it in order to stop.
	 */
	private boolean canWork = true;
	/**
	 * Bounded queue of host-name lookups. acctCmd feeds it with offer, which drops a task when the
	 * queue is full, and the single HostIdHandler thread drains it.
	 */
	private ArrayBlockingQueue<UpdateHostIdentityTask> uhiq;

	@Autowired
	private UnifiService unifiService;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private SessionManager sessionManager;
	
	@Autowired
	private SettingsManager settingsManager;

	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;
	
	@Autowired
	private AccessServerManager accessServerManager;

	@Autowired
	private SiteManager siteManager;

	@Autowired
	private LicenseManager licenseManager;

	@Autowired
	private ConnectionInfoCache cic;

	@Autowired
	private StatisticService statisticService;

	@Autowired
	private WirelessAccessPointManager wapManager;

	@Autowired
	private SormService sormService;

	@Autowired
	private WnamEmQueryService emQueryService;

	@Autowired
	private SmsQCache sms_cache;
	
	@Autowired
	private CounterManager counterManager;

	@Autowired
	private NotificationService notificationService;
	
	@Autowired
	private AppParameterManager environment;
	
	@Autowired
	private CustomerEventManager cemManager;
	
	@Autowired
	private RoscongressService roscongressService;
	
	@Qualifier("hazelcastInstance")
	@Autowired
	private HazelcastInstance hazelcastInstance;

	/**
	 * Cluster-wide Hazelcast counters. The first counts every command that reaches process_cmd2;
	 * the second tracks open client connections and is incremented and decremented in
	 * HandlerTask.run.
	 */
	private PNCounter processedCmds;
	private PNCounter activeServers;
	private Thread uhiqThread;
	private ServerSocket socket_s;
	
	/**
	 * Settings from here down are read once in init from AppParameterManager, using the given
	 * defaults when a parameter is absent. Later changes to those parameters are not seen by this
	 * instance.
	 */
	private boolean strict_ip_mac_check;
	private boolean extend_session_id;
	private boolean ignore_gigawords;
	private boolean site_1_fallback;
	private String captiveportal_pass;
	/**
	 * Measured in seconds, but compared against millisecond gaps after multiplying by 1000. With
	 * the default 60, a customer whose last use was more than 60000 ms ago counts as idle.
	 */
	private int mac_auth_interval = 60;
	private String extportal_ip;
	private String extportal_key;
	private String extportal_own_nas_id;
	private String extportal_own_nas_ip;
	private int extportal_retries;
	private int extportal_timeout;
	private String wnam_em_url;
	/**
	 * Set when the roscongress_user parameter exists at all. It enables the extra login check in
	 * authCmd.
	 */
	private boolean is_roscongress = false;
	/**
	 * Chooses whether detectSite tries the IP lookup or the access-server lookup first.
	 */
	private boolean non_overlapped_ip = false;
		
	@PostConstruct
	public void init() {
		log.debug("WnamCmdService start");

		// Obtained before the threads start, because process_cmd2 and HandlerTask update these
		// counters on every request.
		processedCmds = hazelcastInstance.getPNCounter("processed_cmds_counter");
		activeServers = hazelcastInstance.getPNCounter("active_servers_counter");

		// The accept loop runs on its own thread so that init returns at once. It creates the
		// pool, blocks in accept, and passes each client socket to a new HandlerTask.
		Runnable poolHandlers = new Runnable() {
			// Sequence number used only to name worker threads.
			int thread_counter = 0;

			public void run() {
				int processors = Runtime.getRuntime().availableProcessors() * THREAD_PER_PROCESSOR;
				pool = Executors.newFixedThreadPool(processors, new CmdServiceThreadFactory());

				try {
					// Kept in a field so that destroy can close it. Closing makes a blocked accept
					// throw, which lets the loop re-check canWork and the closed state.
					socket_s = new ServerSocket(SERVER_PORT);
					try {
						while (canWork && !socket_s.isClosed()) {
							try {
								// A failure to accept, or to build a HandlerTask (whose stream
								// setup can throw), is logged. The loop then keeps accepting for
								// as long as the socket stays open.
								Socket socket_c = socket_s.accept();
								pool.execute(new HandlerTask(socket_c));
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
					} finally {
						socket_s.close();
					}
				} catch (IOException e) {
					log.error(e.getMessage());
				}
				// Reached when the loop ends or the bind fails; destroy then shuts the pool down.
				// If destroy has already run, pool is null and this call does nothing.
				destroy();
			}

			class CmdServiceThreadFactory implements ThreadFactory {
				public Thread newThread(Runnable r) {
					// Names worker threads CmdServiceHandler-0, CmdServiceHandler-1 and so on.
					return new Thread(r, "CmdServiceHandler-" + thread_counter++);
				}
			}
		};

		new Thread(poolHandlers, "CmdServiceHandlerTP").start();

		// Capacity of 1000 tasks, with fair ordering for waiting threads.
		uhiq = new ArrayBlockingQueue<>(1000, true);
		// Single consumer, so tasks run one at a time and each may wait up to three seconds on a
		// lookup. A backlog therefore builds until acctCmd's offer starts dropping tasks.
		Runnable updateHostIdentityThread = () -> {
			while (canWork) {
				try {
					UpdateHostIdentityTask t = uhiq.take();
					log.debug("ACCT-Start uhiq processing " + t);
					updateHostIdentity(t.nas_ip, t.sess, t.cust);
				} catch (InterruptedException e) {
					// Interrupts come from destroy and from the lookup listener, which interrupts
					// this thread when a reply arrives. The loop exits only when canWork is false,
					// so a late listener interrupt that lands in take() is simply absorbed.
					if (!canWork) return;
				} catch (Exception e) {
					// Any other failure is logged, and the next task is taken.
					log.debug("ACCT-Start uhiq processing exception " + e);
				}
			}
		};

		uhiqThread = new Thread(updateHostIdentityThread, "HostIdHandler");
		uhiqThread.start();

		// Reads the stored Settings once to decide whether unauthorized commands are logged; the
		// value "on" enables it.
		Settings settings = settingsManager.find();
		cmdServiceLogManager.setNoAuthLog("on".equals(settings.getNoauthlog()));

		strict_ip_mac_check = Boolean.parseBoolean(environment.getProperty("strict_ip_mac_check", "false"));
		extend_session_id = Boolean.parseBoolean(environment.getProperty("extend_session_id", "true"));
		captiveportal_pass = environment.getProperty("captiveportal_pass", "password");
		mac_auth_interval = Utils.parseInt(environment.getProperty("mac_auth_interval", "60"));
		ignore_gigawords = Boolean.parseBoolean(environment.getProperty("ignore_gigawords", "false"));
		site_1_fallback = Boolean.parseBoolean(environment.getProperty("site_1_fallback", "false"));
		wnam_em_url = environment.getProperty("wnam_em_url");
		extportal_ip = environment.getProperty("extportal_ip");
		extportal_key = environment.getProperty("extportal_key", "");
		extportal_own_nas_id = environment.getProperty("extportal_own_nas_id", "wnam");
		extportal_own_nas_ip = environment.getProperty("extportal_own_nas_ip", "1.1.1.1");
		extportal_retries = Utils.parseInt(environment.getProperty("extportal_retries", "1"));
		extportal_timeout = Utils.parseInt(environment.getProperty("extportal_timeout", "300"));
		is_roscongress = environment.getProperty("roscongress_user") != null;
		non_overlapped_ip = Boolean.parseBoolean(environment.getProperty("non_overlapped_ip", "false"));
	}

	@PreDestroy
	private void destroy() {
		// Cleared first so that every loop stops at its next check.
		canWork = false;
		// Once pool has been nulled, this guard turns a second call into a no-op, whether that
		// call comes from the container or from the accept thread.
		if (pool != null) {
			// Wakes the host-identity thread out of take() so that it sees canWork is false and
			// returns.
			uhiqThread.interrupt();
			try {
				// Closing the server socket breaks the accept loop.
				if (socket_s != null)
					socket_s.close();
			} catch (IOException e) {
				log.error(e.toString());
			}
			// pool is nulled before shutdown so that a later call to destroy skips this whole
			// block.
			ExecutorService tmp = pool;
			pool = null;
			tmp.shutdown();
			try {
				// Waits up to five seconds for handler tasks to finish. A timeout is rethrown as
				// an InterruptedException, so a timeout and a real interruption share the forced
				// path below.
				if (!tmp.awaitTermination(5, TimeUnit.SECONDS)) {
					throw new InterruptedException("Time Limit Exceeded");
				}
			} catch (InterruptedException e) {
				log.error("InterruptedException: ", e);
				// On the forced path the dependent services are stopped, and running handlers are
				// interrupted through shutdownNow.
				unifiService.stop();
				sormService.stop();
				emQueryService.stop();
				tmp.shutdownNow();
			}
		}
	}

	/**
	 * Normalizes one command and dispatches it. Each field is taken from a short key (mac, ip,
	 * nas, user, session_id, nas_ip) or from its RADIUS attribute name, so both input forms work.
	 * Every call is logged and counted before any check. It returns the handler's reply or a FAIL
	 * reason. Unrecognized command names that carry a MAC, and that pass the license and NAS
	 * checks, still return OK.
	 */
	public String process_cmd2(String cmd, Properties input_data) {
		String nas_ip = input_data.getProperty("nas_ip");
		if (nas_ip == null) {
			nas_ip = input_data.getProperty("NAS-IP-Address");
		}
		// When the location ID contains "isocc", the location name is used as the site ID instead,
		// provided it is present.
		String site_id = input_data.getProperty("WISPr-Location-ID");
		if (site_id != null && site_id.contains("isocc")) {
			if (input_data.getProperty("WISPr-Location-Name") != null) {
				site_id = input_data.getProperty("WISPr-Location-Name");
			}
		}
		// Logging and counting happen before validation, so rejected requests also appear in the
		// command log and in the processed counter.
		cmdServiceLogManager.create(new CmdServiceLog(cmd, input_data));

		processedCmds.incrementAndGet();

		String mac = input_data.getProperty("mac");
		// MAC sources are tried in order: the mac key, then Calling-Station-Id (skipped when the
		// Service-Info attribute tested here is present), then two vendor attributes. Each value
		// is normalized and upper-cased.
		if (mac == null) {
			if (input_data.getProperty("Calling-Station-Id") != null
					&& input_data.getProperty("Cisco-Service-Info") == null) {
				mac = Utils.macAddressNormalize(input_data.getProperty("Calling-Station-Id")).toUpperCase();
			}
		}
		if (mac == null) {
			String cisco_cp_mac = input_data.getProperty("Cisco-AVPair-client-mac-address");
			if (cisco_cp_mac != null) {
				mac = Utils.macAddressNormalize(cisco_cp_mac).toUpperCase();
			}
		}
		if (mac == null) {
			String juniper_mac = input_data.getProperty("Juniper-Unisphere-Mac-Addr");
			if (juniper_mac != null) {
				mac = Utils.macAddressNormalize(juniper_mac).toUpperCase();
			}
		}
		String ip = input_data.getProperty("ip");
		if (ip == null) {
			ip = input_data.getProperty("Framed-IP-Address");
		}
		String ap_name = "";
		String ap_ssid = "";
		// The NAS value is split into AP MAC, AP name and SSID. A bare MAC is normalized. A value
		// longer than 17 characters that starts with a MAC gives the SSID from index 18, so 17 MAC
		// characters, one separator and "Guest" yield the SSID "Guest". Other text containing a
		// colon splits into AP name and SSID at the first colon. Anything else is normalized as a
		// MAC. With no NAS value, the NAS IP is used.
		String nas = input_data.getProperty("nas");
		if (nas == null) {
			nas = input_data.getProperty("Called-Station-Id");
		}
		if (nas != null) {
			if (Utils.isMac(nas)) {
				nas = Utils.macAddressNormalize(nas).toUpperCase();
			} else if (nas.length() > 17 && Utils.isMac(nas.substring(0, 17))) {
				ap_ssid = nas.substring(18);
				nas = Utils.macAddressNormalize(nas.substring(0, 17)).toUpperCase();
			} else {
				int j = nas.indexOf(':');
				if (j != -1) {
					ap_name = nas.substring(0, j);
					ap_ssid = nas.substring(j + 1);
				} else {
					nas = Utils.macAddressNormalize(nas).toUpperCase();
				}
			}
		}
		else {
			nas = nas_ip;
		}

		// Session ID precedence: parent-session-id, then audit-session-id, then session_id, then
		// Acct-Session-Id.
		String session_id;
		if (input_data.getProperty("Cisco-AVPair-parent-session-id") != null)
			session_id = input_data.getProperty("Cisco-AVPair-parent-session-id");
		else if (input_data.getProperty("Cisco-AVPair-audit-session-id") != null)
			session_id = input_data.getProperty("Cisco-AVPair-audit-session-id");
		else {
			session_id = input_data.getProperty("session_id");
			if (session_id == null) {
				session_id = input_data.getProperty("Acct-Session-Id");
			}
		}

		// The user falls back to the MAC. A user name that is itself a MAC supplies the MAC when
		// no other source did.
		String user = input_data.getProperty("user");
		if (user == null) {
			user = input_data.getProperty("User-Name");
		}
		if (user == null) {
			user = mac;
		}
		if (Utils.isMac(user)) {
			if (mac == null) {
				mac = user;
			}
		}
		// Without a MAC from any source, the request cannot be tied to a device and is rejected.
		if (mac == null) {
			log.debug("no user and no mac in the request");
			return "FAIL bad-request";
		}

		String nas_identifier = input_data.getProperty("NAS-Identifier");

		// Normalized again because the value may have come directly from the user name or the mac
		// key.
		mac = Utils.macAddressNormalize(mac).toUpperCase();

		// A request whose user is the all-zero MAC, with command AUTH and NAS-Identifier
		// wnam_tester, is answered OK before the license and NAS checks.
		if ("00:00:00:00:00:00".equals(user) && "AUTH".equals(cmd) && "wnam_tester".equals(nas_identifier)) {
			return "OK";
		}

		// License state gates everything past this point. Only expiry is recorded in the command
		// log.
		if (licenseManager.isExpired()) {
			Properties pr = new Properties();
			pr.put("Message", PROCESS_ERR);
			cmdServiceLogManager.create(new CmdServiceLog(cmd, pr));
			return "FAIL license-expired";
		} else if (!licenseManager.isValid()) {
			return "FAIL license-no-access";
		}

		// Read once here because it both suppresses session ID extension below and is passed to
		// acctCmd for AP naming.
		String aruba_ap = input_data.getProperty("Aruba-Location-Id");

		// Short IDs are made unique per day and device. An ID under 16 characters, with a real MAC
		// and no aruba_ap value, gets "-", today's yyMMdd and the last three MAC octets without
		// colons. For example, 80000012 with MAC AA:BB:CC:DD:EE:FF becomes
		// 80000012-<yyMMdd>-ddeeff. acctCmd relies on this shape when it retries with yesterday's
		// date.
		if (session_id != null && !"00:00:00:00:00:00".equals(mac) && aruba_ap == null) {
			if (extend_session_id && session_id.length() < 16) {
				session_id += "-" + formatDate(new Date()) + "-"
						+ mac.substring(9).toLowerCase().replace(":", "");
			}
		}

		// With the all-zero MAC, the user name with its dots removed is used instead, and IDs up
		// to 23 characters are extended. The zero MAC skips the rule above, so only one suffix is
		// ever added.
		if (session_id != null && user != null && "00:00:00:00:00:00".equals(mac)) {
			if (extend_session_id && session_id.length() < 24) {
				session_id += "-" + formatDate(new Date()) + "-" + user.replace(".", "");
			}
		}

		// CHAP check against captiveportal_pass. After an optional 0x prefix is dropped, the first
		// two hex characters of CHAP-Password are the one-byte identifier and the rest is the
		// response. The response is compared case-insensitively with the hash computed from
		// identifier, challenge and password.
		if (input_data.getProperty("CHAP-Challenge") != null && input_data.getProperty("CHAP-Password") != null) {
			String chap_challenge = input_data.getProperty("CHAP-Challenge");
			if (chap_challenge.startsWith("0x")) {
				chap_challenge = chap_challenge.substring(2);
			}
			String chap_password = input_data.getProperty("CHAP-Password");
			if (chap_password.startsWith("0x")) {
				chap_password = chap_password.substring(2);
			}
			String chap_iden = chap_password.substring(0, 2);
			chap_password = chap_password.substring(2);
			String chap_hash = Utils.calculateChapHash(chap_iden, chap_challenge, captiveportal_pass);
			log.debug("chap_identifier='" + chap_iden + "', chap_challenge='" + chap_challenge + "', chap_password='"
					+ chap_password + "', hash='" + chap_hash + "'");
			if (!chap_password.equalsIgnoreCase(chap_hash)) {
				log.error("Failed to authenticate via CHAP");
				return "FAIL chap";
			}
		}

		// Only requests whose NAS value is an AP MAC take part in AP licensing. With a positive j
		// from getOverLimit and a positive licensed count no greater than j, the request is
		// refused and the overlimit flag is set; a count above j clears the flag. The AP's
		// activity is then recorded under the AP name or the NAS identifier.
		if (Utils.isMac(nas)) {
			long j = wapManager.getOverLimit(nas);
			int numEnabled = licenseManager.numEnabled("ap");
			if (j > 0) {
				if ((numEnabled > 0) && (numEnabled <= j)) {
					log.error("Licensing error: number of allowed access points is reached, deny access for MAC="
							+ mac + ", AP_MAC=" + nas);
					licenseManager.setOverlimit(OverlimitLicense.ACCESS_POINTS);
					return "FAIL license-overlimit";
				} else if (numEnabled > j) {
					licenseManager.removeOverlimit(OverlimitLicense.ACCESS_POINTS);
				}
			}
			wapManager.updateActive(nas, mac, nas_ip, ap_name.length() > 0 ? ap_name : nas_identifier, null);
		}

		// The access server is found by NAS IP. Unknown servers are refused only for AUTH and
		// ACCT, so DHCP, SMSRECV and the test commands work without one.
		AccessServer as = accessServerManager.findByIp(nas_ip);

		if (as == null && ("AUTH".equals(cmd) || "ACCT".equals(cmd))) {
			String acct_type = input_data.getProperty("Acct-Status-Type");
			log.debug("RADIUS " + cmd + (acct_type != null ? "-" + acct_type : "") + " from unknown access server NAS_IP=" + nas_ip);
			return "FAIL unknown-nas";
		}

		// Disabled servers are refused before anything is counted. Enabled servers get their
		// RADIUS counter incremented on every request.
		if (as != null) {
			if (!as.isEnabled()) {
				return "FAIL disabled-nas";
			}
			accessServerManager.incRadiusCounter(as.getId());
		}

		// A missing client IP is filled from the connection cache by MAC, except on servers of
		// type ISG.
		if (ip == null && as != null && !("ISG".equals(as.getType()))) {
			ConnectionInfo ci = cic.getByMac(mac);
			if (ci != null && ci.getIp() != null) {
				ip = ci.getIp();
			}
		}

		// AUTH and ACCT are timed, but with log_timing false the finally blocks do nothing.
		if ("AUTH".equals(cmd)) {
			long startTime = System.currentTimeMillis();
			try {
				return authCmd(input_data, site_id, mac, ip, nas, ap_ssid, session_id, user, as);
			} finally {
				if (log_timing) {
					log.trace("authCmd() finished in " + (System.currentTimeMillis() - startTime) + " ms.");
				}
			}
		}

		if ("ACCT".equals(cmd)) {
			long startTime = System.currentTimeMillis();
			try {
				return acctCmd(input_data, site_id, mac, ip, nas, ap_name, ap_ssid, session_id, user, aruba_ap, nas_identifier, as);
			} finally {
				if (log_timing) {
					log.trace("acctCmd() finished in " + (System.currentTimeMillis() - startTime) + " ms.");
				}
			}
		}

		if ("DHCP".equals(cmd)) {
			return dhcpCmd(input_data, site_id, mac, ip, session_id);
		}

		// Both command names share the phone confirmation path.
		if ("SMSRECV".equals(cmd) || "CALL-RECV".equals(cmd)) {
			return recvCmd(cmd, input_data);
		}

		// Just for tests
		if ("ALU".equals(cmd)) {
			// Test command that copies the site found by IP into the cached connection entry. It
			// expects both a cache entry and a site for that IP.
			log.debug("ALU TEST CMD ip=" + ip + ", mac=" + mac + ", as_ip=" + nas_ip);
			ConnectionInfo ci = cic.getByIp(ip);
			cic.put(ci.setSite(siteManager.findByIp(ip).getId()));
		} else if ("ISG".equals(cmd)) {
			log.debug("ISG TEST CMD ip=" + ip + ", mac=" + mac);
		} else if ("SORM".equals(cmd)) {
			log.debug("SORM savefile CMD");
			// Forces an immediate SORM file save.
			sormService.saveSormFile(true);
		}

		return "OK";
	}

	/**
	 * Counts every DHCP event for the site, using an empty key when there is none. Only a commit
	 * carrying IP, MAC and type updates the cache: the client name is cached first, then the IP
	 * and session ID are bound to the MAC.
	 */
	private String dhcpCmd(Properties input_data, String site_id, String mac, String ip, String session_id) {
		counterManager.countEvent(CounterType.DHCP, site_id != null ? site_id : "");
		String type = input_data.getProperty("type");
		String clientId = input_data.getProperty("name");
		if (ip != null && mac != null && type != null) {
			if ("commit".equals(type)) {
				cic.cacheEntryMac(mac, clientId, null, null);
				cic.updateEntryMac(mac, ip, session_id);
			}
		}
		return "OK";
	}

	/**
	 * Handles accounting. It finds or rebuilds the session, resolves customer and site, optionally
	 * relays the message to an external RADIUS server, and sets up the session on Start. When the
	 * session's MAC matches, it then updates counters, traffic totals and end time, triggers SORM
	 * and external-query work, and saves the session. Most non-error paths return OK, including
	 * requests where no session matches.
	 */
	private String acctCmd(Properties input_data, String site_id, String mac, String ip, String nas, String ap_name,
			String ap_ssid, String session_id, String user, String aruba_ap, String nas_identifier, AccessServer as) {
		String acct_type = input_data.getProperty("Acct-Status-Type");
		// Accounting-On and Accounting-Off carry no client session and are acknowledged at once.
		if ("Accounting-On".equals(acct_type) || "Accounting-Off".equals(acct_type)) {
			return "OK";
		}

		long now = System.currentTimeMillis();
		String nas_port_id_ssid = input_data.getProperty("NAS-Port-Id");

		Session sess = sessionManager.find(session_id);
		// process_cmd2 stamps the current date into short IDs, so a non-Start message for a
		// session extended the day before is not found. The ID is therefore rebuilt from the part
		// before the first "-" with yesterday's date, and looked up again. Zero MACs and requests
		// with aruba_ap were never extended, so they are skipped.
		if (sess == null && !"Start".equals(acct_type)) {
			if (!"00:00:00:00:00:00".equals(mac) && aruba_ap == null && extend_session_id && session_id.length() >= 16) {
				int j = session_id.indexOf('-');
				if (j != -1) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(now);
					cal.add(Calendar.DAY_OF_MONTH, -1);
					String d = formatDate(cal.getTime());
					String orig_session_id = session_id.substring(0, j);
					if (Utils.isData(orig_session_id)) {
						session_id = orig_session_id + "-" + d + "-"
								+ mac.substring(9).toLowerCase().replace(":", "");
						sess = sessionManager.find(session_id);
					}
				}
			}
		}

		// Zero-MAC accounting is mapped to a real MAC through the IP cache. Without a cache hit,
		// the request is acknowledged and ignored.
		if ("00:00:00:00:00:00".equals(mac)) {
			ConnectionInfo ci = cic.getByIp(ip);
			if (ci == null) {
				log.debug("ACCT " + acct_type + " session ID=" + session_id + " with 00 MAC and no cached IP");
				return "OK";
			}
			mac = ci.getMac();
		}

		Customer cust = customerManager.findByMac(mac);

		// Blocked customers are refused even for accounting.
		if (customerManager.isCustomerBlocked(cust)) {
			return "FAIL blocked-customer";
		}

		String duration = null;

		// Duration is taken from the stored start time, so 5400 s since start formats as one and a
		// half hours. It is only logged and used for the SORM trigger below.
		if (("Stop".equals(acct_type) || "Interim-Update".equals(acct_type)) && sess != null) {
			int d = (int) ((now - sess.getStartTime()) / 1000);
			duration = Utils.convertSecondToHHMMString(d);
		}

		Site site;
		String nas_ip = as.getIp();

		// For the type tested here, the site comes from NAS-Port-Id, using the text between the
		// first ":" and the next "-". For example, x:120-y gives 120.
		if ("Juniper".equals(as.getType())) {
			int i = nas_port_id_ssid.indexOf(':');
			int j = nas_port_id_ssid.indexOf('-', i);
			nas_port_id_ssid = nas_port_id_ssid.substring(i + 1, j);
			site = siteManager.findByIpAndAsAndPort(ip, as, nas_port_id_ssid);
		} else {
			site = detectSite(input_data, site_id, ip, nas, ap_ssid, nas_port_id_ssid, as);
		}

		if (site == null) {
			log.debug("ACCT rejected request for undetected site, NAS_IP=" + nas_ip + ", MAC=" + mac);
			return "FAIL site-not-detected";
		}

		if (!site.isEnabled()) {
			log.debug("ACCT rejected request for disabled site, site_id=" + site.getId() + ", MAC=" + mac);
			return "FAIL site-disabled";
		}

		log.debug("ACCT " + acct_type + (sess != null ? " existing" : " new") + " session ID=" + session_id
				+ (duration == null ? "" : ", duration=" + duration) + ", MAC=" + mac + ", IP=" + ip + ", User=" + user
				+ ", NAS_IP=" + nas_ip + ", site_id=" + site.getId());

		// STOP or START
		boolean em_query_required = false;
		// External-query work is needed only for Start and Stop, and only when wnam_em_url is set
		// and the site asks for it. In that case it also takes over SORM submission below.
		if (acct_type.equals("Start") || acct_type.equals("Stop")) {
			if (Utils.isData(wnam_em_url) && site.isRequest_em()) {
				em_query_required = true;
			}
		}
		
		// With an external portal configured and a site using EXTERNAL access, the message is
		// relayed first. Any non-OK answer is returned and local processing stops.
		if (extportal_ip != null) {
			AuthParams ap = siteManager.getAuthParams(site);
			if (ap.getMethod() == AccessMethod.EXTERNAL) {
				String ret = extportal_acct(mac, ip, nas, ap_ssid, session_id, site.getAccess_server_ext(), acct_type, input_data);
				if (!"OK".equals(ret)) {
					return ret;
				}
			}
		}

		// On ALU servers, a Start only binds IP and session ID to the MAC in the cache; no session
		// is created here.
		if ("ALU".equals(as.getType())) {
			if ("Start".equals(acct_type)) {
				cic.updateEntryMac(mac, ip, session_id);
				return "OK";
			}
		}

		if ("Start".equals(acct_type)) {
			if (ip == null && "Cisco WLC".equals(as.getType())) {
				return "OK";
			}
			if (ip != null && "Cisco ISG".equals(as.getType()) && "0.0.0.0".equals(user)) {
				return "OK";
			}
			if (ip != null && "Cisco ISG".equals(as.getType())) {
				cic.updateEntryMac(mac, ip, session_id);
			}
		}
		
		// Read before the switch. One branch replaces it with a value parsed from a vendor
		// DHCP-options attribute, and it is reused later to fill a missing client ID.
		String client_id = input_data.getProperty("Cisco-AVPair-dhcp-option");

		// A customer's session is set up on Start, and on an Interim-Update that has no session
		// for the one type listed.
		if (cust != null
				&& ("Start".equals(acct_type) || ("Interim-Update".equals(acct_type) && sess == null
						&& ("Cisco WLC".equals(as.getType()))))) {
			cust.setLastUseDate(now);
			cust.setIp(ip);

			long lsess_start = 0, lsess_end = 0;

			// For this type, the sessions returned by findRecent(mac, now, 180) are taken over.
			// Their start and end times are kept for the delay log, every one of them is removed,
			// and the first object is reused under the accounting ID below.
			if ("Bluesocket vWLC".equals(as.getType())) {
				List<Session> sess_list = sessionManager.findRecent(mac, now, 180);
				if (sess_list.size() == 0)
					log.debug("RADIUS ACCT-Start while no recent web session for MAC=" + mac);
				else {
					sess = sess_list.get(0);
					lsess_start = sess.getStartTime();
					lsess_end = sess.getEndTime();
					for (Session s : sess_list) {
						try {
							sessionManager.remove(s.getId());
						} catch (DependException e) { /* ignored */ }
					}
				}
			}

			// A new session takes the detected site; a reused session keeps its own site ID.
			if (sess == null) {
				sess = new Session();
				sess.setSiteId(site.getId());
			}

			// Identity, server, start time and MAC are reset, and one accounting message is
			// counted.
			sess.setId(session_id);
			sess.setIp(ip);
			sess.setServer(nas_ip);
			sess.setStartTime(now);
			sess.setMac(mac);
			sess.setCustomerId(cust.getId());
			sess.updateSocnetFromCust(cust);
			sess.incAcct_count();

			// Sets the per-type AP MAC and AP name shown for the session, with the SSID suffix
			// from setSSID. Types not listed keep whatever AP fields the session already had.
			switch (as.getType()) {
			case "Bluesocket vWLC":
				sess.setAp_mac(nas);
				sess.setAp_name("(Bluesocket AP)");
				if (lsess_start != 0) {
					log.debug("Bluesocket MAC " + mac + " Site-ID " + sess.getSiteId() + " Device \""
							+ Utils.getDeviceOS(cust.getNote()) + "\" RADIUS ACCT-Start delay " + (now - lsess_start)
							+ " " + (now - lsess_end) + " ms.");
				}
				sess.setEndTime(0);
				break;
			case "Cisco WLC":
				if (Utils.isMac(nas)) {
					sess.setAp_mac(nas.toUpperCase());
					sess.setAp_name("(Cisco AP)" + setSSID(ap_ssid));
				} else {
					// Without an AP MAC in the NAS value, the customer's port ID and the AP name
					// from process_cmd2 are used.
					sess.setAp_mac(cust.getPortId());
					sess.setAp_name(ap_name + " (Cisco AP)" + setSSID(ap_ssid));
				}
				if (client_id != null) {
					cust.setClientId(client_id);
				}
				break;
			case "Zyxel":
				sess.setAp_mac(nas);
				sess.setAp_name("(Zyxel AP)");
				break;
			case "Aruba":
				sess.setAp_mac(nas);
				String aruba_ssid = input_data.getProperty("Aruba-Essid-Name");
				sess.setAp_name("(" + aruba_ap + ")" + setSSID(aruba_ssid));
				break;
			case "Ruckus":
				sess.setAp_mac(nas);
				sess.setAp_name("(Ruckus AP)" + setSSID(ap_ssid));
				// This type sends DHCP options in a vendor-specific attribute. The value is parsed
				// with the same option-12 scan used for ALU.
				String client_id_options = input_data.getProperty("Attr-26.25053.138");
				client_id = alcatel_parse_dhcp_options(client_id_options);
				if (client_id != null) {
					cust.setClientId(client_id);
				}
				break;
			case "HP MSM":
				sess.setAp_mac(nas);
				String ssid = input_data.getProperty("Colubris-AVPair-ssid", "");
				sess.setAp_name("(HP AP)" + setSSID(ssid));
				break;
			case "CoovaChilli":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name(nas_identifier + " (CoovaChilli)");
				break;
			case "Rotek":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Rotek)");
				break;
			case "Keenetic":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Keenetic)");
				break;
			case "Cambium":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name(nas_identifier + " (Cambium)" + setSSID(nas_port_id_ssid));
				break;
			case "TpLink":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name(nas_identifier + " (TP-Link CAP)");
				break;
			case "Eltex":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Eltex)" + setSSID(ap_ssid));
				break;
			case "Huawei":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Huawei)" + setSSID(ap_ssid));
				break;
			case "H3C":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(HPE)" + setSSID(ap_ssid));
				break;
			case "DCN":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(DCN)" + setSSID(ap_ssid));
				break;
			case "Ruijie":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Ruijie)" + setSSID(ap_ssid));
				break;
			case "Avaya":
				sess.setAp_mac(nas);
				sess.setAp_name("(Avaya)" + setSSID(ap_ssid));
				break;
			case "FortiWLC":
				sess.setAp_mac(nas);
				String apname = input_data.getProperty("Access-Point-Name");
				sess.setAp_name((apname != null ? apname + " " : "") + "(FortiWLC)" + setSSID(ap_ssid));
				break;
			}

			// Saved after the switch because several branches set the client ID.
			customerManager.update(cust);
			
			// Records a customer event and queues a session-start notification. The notification's
			// AP is the NAS MAC when there is one, otherwise the customer's port ID. Notification
			// failures are only logged.
			cemManager.create(new CustomerEvent(mac, cust.getPhone(), System.currentTimeMillis(),NotificationType.FIFA_5319, sess.getSiteId()));
			try {
				notificationService.put(new Notification(NotificationType.SESSION_START, mac, ip, Utils.isMac(nas) ? nas : cust.getPortId(), site.getId()));
			} catch (Exception e) { log.error(e.toString()); }

		}

		// The remaining steps run only for a session owned by this MAC, so a session found by ID
		// for another device is left unchanged.
		if (sess != null && mac.equals(sess.getMac())) {
			// Start resets the traffic totals, so later interim deltas are measured from zero. The
			// paid flag is set when the payment runs past now.
			if (acct_type.equals("Start") && cust != null) {
				sess.setReceived(0);
				sess.setSent(0);

				if (cust.getPayment() != null) {
					PaymentData pd = cust.getPayment();
					if (pd.getPaidUntil() > now) {
						sess.setPaid(true);
					}
				}

				statisticService.updateActive(sess.getMac(), sess.getSiteId(), StatisticService.active.CUSTOMER);

				// A host-name lookup is queued only for customers without a client ID on servers
				// with getname set. A full queue drops the task instead of blocking the handler.
				if (cust.getClientId() == null && as.isGetname()) {
					UpdateHostIdentityTask t = new UpdateHostIdentityTask(nas_ip, sess, cust);
					log.debug("ACCT-Start uhid task " + t);
					if (!uhiq.offer(t)) {
						log.debug("UpdateHostIdentity queue is full, skipping this task");
					}
				}

				// as is replaced here by the site's own server, unless that setting is "0". A
				// server of the type tested here with getname set gets the session submitted to
				// unifiService. The later SORM step uses this replaced server's device name.
				if (!"".equals(sess.getSiteId())) {
					site = siteManager.find(sess.getSiteId());
					if (site != null) {
						String uas = site.getAccess_server();
						if (uas != null && !"0".equals(uas)) {
							as = accessServerManager.find(uas);
							if (as != null && as.isGetname() && as.getType().equals("UniFi")) {
								unifiService.submit(as, sess, cust, true);
							}
						} else if ("Mikrotik".equals(as.getType())) {
							sess.setAp_mac(nas);
							sess.setAp_name("(Mikrotik hotspot)");
						}
					}
				}
			}

			if (sess.getIp() == null) {
				// For cases when session is created before we know customer, site or AP, in which
				// it may be undefined, so assign now
				sess.setIp(ip);
				if (cust != null) {
					cust.setIp(ip);
					if (client_id != null && cust.getClientId() == null) {
						cust.setClientId(client_id);
					}
					customerManager.update(cust);
				}
				// The site is re-resolved from the request's site ID, then by IP, and site "1" is
				// used when neither matches.
				if (site_id != null) {
					site = siteManager.find(site_id);
				}
				if (site == null) {
					site = siteManager.findByIp(ip); 
				}
				sess.setSiteId(site != null ? site.getId() : "1");
			}

			// AP activity is refreshed on every accounting message of the session.
			wapManager.updateActive(sess.getAp_mac(), mac, nas_ip, sess.getAp_name(), sess.getSiteId());

			// A customer created less than 60000 ms before this message marks the session fresh.
			if (cust != null && now - cust.getCreateDate() < 60000) {
				// Fresh session
				sess.setFresh(true);
			}

			// Signal strength comes from one attribute as given, or from another that lacks the
			// minus sign, so 55 becomes -55.
			String rssi = input_data.getProperty("Huawei-User-Extend-Info-Wifi-Density");
			if (rssi == null) {
				rssi = input_data.getProperty("Ruckus-Sta-RSSI");
				if (rssi != null) {
					rssi = "-" + rssi;
				}
			}
			if (rssi != null) {
				sess.addRssi(rssi);
			}

			// Interim and Stop bump the message count and last time. The IP is replaced only with
			// a usable address.
			if (acct_type.equals("Stop") || acct_type.equals("Interim-Update")) {				
				sess.incAcct_count();
				sess.setLastTime(now);
				
				if (Utils.isData(ip) && !"255.255.255.255".equals(ip) && ! "0.0.0.0".equals(ip)) {
					sess.setIp(ip);
				}
				
				// Traffic is read only from servers flagged for accounting. rcvd comes from the
				// Output octets and sent from the Input octets. These attributes are 32-bit, so a
				// negative parsed value is a wrapped unsigned number and gets 2^32 added; -2
				// becomes 4294967294.
				if (as.isAcct()) {				
					long rcvd = Utils.parseLong(input_data.getProperty("Acct-Output-Octets"));
					if (rcvd < 0) {
						rcvd = 4294967296L + rcvd;
					}
					long sent = Utils.parseLong(input_data.getProperty("Acct-Input-Octets"));
					if (sent < 0) {
						sent = 4294967296L + sent;
					}
					int rcvdgiga = Utils.parseInt(input_data.getProperty("Acct-Output-Gigawords"));
					int sentgiga = Utils.parseInt(input_data.getProperty("Acct-Input-Gigawords"));
	
					// Direction and unit fixes by server type. This type is swapped and scaled by
					// 1024, the next group is only swapped, and ALU sums two 64-bit counter
					// attributes per direction. The server's own swap flag then swaps again, so a
					// type swap combined with the flag cancels out.
					if ("Bluesocket vWLC".equals(as.getType())) {
						long tmp = rcvd;
						int tmpgiga = rcvdgiga;
						rcvdgiga = sentgiga;
						sentgiga = tmpgiga;
						rcvd = sent * 1024;
						sent = tmp * 1024;
					} else if ("Ruckus".equals(as.getType()) || "HP MSM".equals(as.getType())
							|| "Rotek".equals(as.getType()) || "Juniper".equals(as.getType())) {
						// swapped
						long tmp = rcvd;
						rcvd = sent;
						sent = tmp;
						int tmpgiga = rcvdgiga;
						rcvdgiga = sentgiga;
						sentgiga = tmpgiga;
					} else if ("ALU".equals(as.getType())) {
						sent = alcatel_hexconv(input_data.getProperty("Alc-Acct-I-Inprof-Octets-64"))
								+ alcatel_hexconv(input_data.getProperty("Alc-Acct-I-Outprof-Octets-64"));
						rcvd = alcatel_hexconv(input_data.getProperty("Alc-Acct-O-Inprof-Octets-64"))
								+ alcatel_hexconv(input_data.getProperty("Alc-Acct-O-Outprof-Octets-64"));
					}
	
					if (as.isSwap()) {
						long tmp = rcvd;
						rcvd = sent;
						sent = tmp;
	
						int tmpgiga = rcvdgiga;
						rcvdgiga = sentgiga;
						sentgiga = tmpgiga;
					}
	
					// With ignore_gigawords, the high-order parts are dropped and only the 32-bit
					// counters remain.
					if (ignore_gigawords) {
						rcvdgiga = 0;
						sentgiga = 0;
					}
	
					// Totals are octets plus gigawords × 4 GiB, so 1 gigaword and 100 octets give
					// 4294967396. Deltas are taken against the stored totals.
					long delta_rcvd = rcvd + (rcvdgiga * 4L * 1024L * 1024L * 1024L) - sess.getReceived();
					long delta_sent = sent + (sentgiga * 4L * 1024L * 1024L * 1024L) - sess.getSent();
	
					// A delta above 10^11 bytes is treated as a counter error: the stored totals
					// are kept and only a log line is written.
					if (delta_rcvd > 100000000000L || delta_sent > 100000000000L) {
						// Sanity check
						log.debug("ACCT Counter overflow for MAC={}, session ID={}", mac, session_id);
					} else {
						sess.setSent(sent + (sentgiga * 4L * 1024L * 1024L * 1024L));
						sess.setReceived(rcvd + (rcvdgiga * 4L * 1024L * 1024L * 1024L));
					}
					statisticService.updateActive(sess.getMac(), sess.getSiteId(),
							StatisticService.active.CUSTOMER);
					// For the brand checked here, the per-site traffic counters receive the deltas
					// in MiB, rounded, so 3145728 bytes adds 3.
					if (licenseManager.getBrand() == Brand.FIFA) {
						counterManager.countEventAdd(CounterType.TRAFFIC_IN, sess.getSiteId(), 
								(int) Math.round(((double) delta_rcvd) / 1048576.0));
						counterManager.countEventAdd(CounterType.TRAFFIC_OUT, sess.getSiteId(), 
								(int) Math.round(((double) delta_sent) / 1048576.0));
					}
				}
			}

			SormService.SormTask sorm_task = null;

			// Stop closes the session. It sets the end time, removes the active statistics,
			// submits the session to a site server of the type tested here when that server has
			// accounting on, then sends the stop event and notification, whose failures are
			// ignored.
			if (acct_type.equals("Stop")) {
				if ("Zyxel".equals(as.getType())) {
					sess.setAp_mac(nas);
					sess.setAp_name("(Zyxel AP)");
				}
				sess.setEndTime(now);

				statisticService.removeActive(sess.getMac(), StatisticService.active.CUSTOMER);

				if (!"".equals(sess.getSiteId())) {
					site = siteManager.find(sess.getSiteId());
					if (site != null) {
						String uas = site.getAccess_server();
						if (uas != null) {
							AccessServer as2 = accessServerManager.find(uas);
							if (as2 != null && as2.isAcct() && as2.getType().equals("UniFi")) {
								unifiService.submit(as2, sess, cust, false);
							}
						}
					}
				}
				
				if (site == null) {
					log.debug("Session " + sess.getId() + " for MAC=" + mac + ", site is null (no sorm or mdm)");
				} else {
					try {
						cemManager.create(new CustomerEvent(mac, cust.getPhone(), System.currentTimeMillis(),NotificationType.SESSION_STOP, sess.getSiteId()));
						notificationService.put(new Notification(NotificationType.SESSION_STOP, mac, ip, Utils.isMac(nas) ? nas : cust.getPortId(), site.getId()));
					} catch (Exception e) { /* ignored */ }
				}
			}

			// The session is saved on every matched message, before the SORM and external-query
			// work reads it.
			sessionManager.update(sess);

			// SORM tasks are prepared for Start, for Stop, and for an Interim-Update whose
			// duration string is "00:00:00", which is reported as Start. They need the sorm
			// license plus a known site, customer and server. When an external query is due, the
			// prepared task goes to emQueryService instead of being submitted directly.
			if ((!acct_type.equals("Interim-Update") || "00:00:00".equals(duration)) && site != null && cust != null && as != null
					&& licenseManager.isEnabled("sorm")) {
				if ("Interim-Update".equals(acct_type)) {
					acct_type = "Start";
				}
				sorm_task = sormService.prepare(acct_type, cust, sess, as.getDevname(), site.getAddress(),
						site.getTag());
				if (!em_query_required) {
					sormService.submit(sorm_task);
				}
			}

			if (em_query_required) {
				emQueryService.submit(acct_type, site, sess, sorm_task);
			}

			// Counted per site only for messages that matched a session.
			counterManager.countEvent(CounterType.RADIUS_ACCT, site != null ? site.getId() : "");
		}

		return "OK";
	}

	/**
	 * Confirms an SMS or call login. The phone number, with a leading "+" removed so that +123
	 * becomes 123, is looked up in the SMS cache. When an entry exists and TEXT is present, the
	 * entry is marked confirmed and put back into the cache.
	 */
	private String recvCmd(String cmd, Properties input_data) {
		String phone = input_data.getProperty("PHONE");
		String code = input_data.getProperty("TEXT");

		if (phone != null && phone.length() > 0) {
			if (phone.charAt(0) == '+')
				phone = phone.substring(1);
			SmsRequestItem i = sms_cache.get(phone);
			if (i != null && code != null) {
				i.getSmsStat().setConfirmed(true);
				sms_cache.put(phone, i);
				log.debug(cmd + " confirmed phone " + phone + ", MAC=" + i.getMac() + ", CODE=" + i.getSmscode());
				return "OK";
			}
		}
		log.debug(cmd + " bad phone " + phone + ", code=" + code + " request");
		return "FAIL bad-phone";
	}

	/**
	 * Decides an access request. ALU, ISG and one other type have their own port-based paths; all
	 * other requests detect the site and check blocking, password and brand rules. They then try
	 * the transparent re-login rules before requiring a known, validated, recently active
	 * customer. Successful paths return "OK" plus newline-separated reply attributes, mostly
	 * through applyNasLimits.
	 */
	private String authCmd(Properties input_data, String site_id, String mac, String ip, String nas, String ap_ssid,
			String session_id, String user, AccessServer as) {

		// With strict_ip_mac_check set, the user name must equal the normalized MAC exactly.
		if (strict_ip_mac_check) {
			if (!user.equals(mac)) {
				log.debug(
						"AUTH strict check: User-Name=" + user + " is NOT Calling-Station-Id=" + mac);
				return "FAIL strict-check";
			}
		}

		long now = System.currentTimeMillis();
		String nas_ip = as.getIp();
		String nas_port_id_ssid = input_data.getProperty("NAS-Port-Id");
		String dhcp_options;
		String s_t;
		String site_attr;
		String clientId;
		String siteId;		
	
		// For ALU, the client is only cached, with its name parsed from DHCP option 12, the NAS IP
		// and the port. The answer is always OK with the site's auth attributes, if any, followed
		// by the server's, with carriage returns removed.
		if ("ALU".equals(as.getType())) {
			dhcp_options = input_data.getProperty("Alc-ToServer-Dhcp-Options");
			clientId = alcatel_parse_dhcp_options(dhcp_options);
			log.debug("ALU AUTH MAC=" + mac + ", NAS_IP=" + nas_ip + ", port_id=" + nas_port_id_ssid
					+ ", clientId='" + clientId + "'");
			cic.cacheEntryMac(mac, clientId, nas_ip, nas_port_id_ssid);

			site_attr = "";
			Site site = siteManager.findByIpAndAsAndPort(null, as, nas_port_id_ssid);
			if (site != null) {
				RadiusParams rp = site.getRadiusParams();
				if (Utils.isData(rp.getAuthattr())) {
					site_attr = rp.getAuthattr() + " ";
				}
			}
			return "OK " + site_attr + as.getRadiusParams().getAuthattr().replace("\r", "");
		}

		// Cache update. A real MAC without an IP caches the client ID and session ID. The zero MAC
		// caches by User-Name instead.
		if ("ISG".equals(as.getType())) {
			if (!"00:00:00:00:00:00".equals(mac)) {
				if (ip == null) {
					clientId = input_data.getProperty("Cisco-AVPair-dhcp-client-id");
					cic.cacheEntryMac(mac, clientId, nas_ip, nas_port_id_ssid);
					cic.updateEntryMac(mac, null, session_id);
				}
			} else {
				cic.cacheEntryIp(input_data.getProperty("User-Name"), mac, nas_ip, session_id, nas_port_id_ssid);
			}

			s_t = "";
			site_attr = "";
			siteId = "";

			Site site = siteManager.findByIpAndAsAndPort(ip, as, nas_port_id_ssid);
			if (site != null) {
				if (!site.isEnabled()) {
					return "FAIL disabled-site";
				}
				RadiusParams rp = site.getRadiusParams();
				if (Utils.isData(rp.getAuthattr())) {
					site_attr = rp.getAuthattr() + " ";
				}
				siteId = site.getId();
			}

			// site may be null at this point. A session length in minutes becomes seconds, so 30
			// gives Session-Timeout=1800.
			LimitParams lp = siteManager.getLimitParams(site);
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				s_t = "Session-Timeout=" + lp.getSessLength().intValue() * 60 + "\n";
			}
			// MAC re-auth. A validated customer (last validate date not -1, SMS code present) with
			// a session ended within the next-session delay, counted as minutes × 60 s, is
			// admitted with the server's MAC-auth attributes instead.
			if (!"00:00:00:00:00:00".equals(mac) && as.getRadiusParams().isMacauth()) {
				Customer cust = customerManager.findByMac(mac);

				if (customerManager.isCustomerBlocked(cust)) {
					return "FAIL blocked-customer";
				}

				if (cust != null && cust.getLastValidateDate() != -1L && Utils.isData(cust.getSmsCode())) {
					if (lp.isCheckNextSessionTransparent()) {
						int back = lp.getNextSessionDelay().intValue() * 60;
						long rs = sessionManager.countRecentEndBySite(mac, now, back,
								lp.isNextSessionAnySite() ? null : siteId);

						log.debug("AUTH ISG transparent next session MAC=" + mac + ", NAS_IP=" + nas_ip + ", site_id="
								+ siteId + ", back=" + back + " s., counter=" + rs + (rs > 0 ? ", PERMIT" : ", DENY"));
						if (rs > 0) {
							cemManager.create(new CustomerEvent(mac, "", System.currentTimeMillis(),NotificationType.FIFA_5318, siteId));
							return "OK " + as.getRadiusParams().getMacauthattr().replace("\r", "");
						}
					}
				}
			}
			return "OK " + s_t + site_attr + as.getRadiusParams().getAuthattr().replace("\r", "");
		}

		// NAS-Port-Id is cut down to the part between ":" and the next "-", and then the client is
		// cached. When no site matches, execution continues to the generic path below.
		if ("Juniper".equals(as.getType())) {
			int i = nas_port_id_ssid.indexOf(':');
			int j = nas_port_id_ssid.indexOf('-', i);
			nas_port_id_ssid = nas_port_id_ssid.substring(i + 1, j);

			cic.cacheEntryMac(mac, null, nas_ip, nas_port_id_ssid);
			cic.updateEntryMac(mac, ip, session_id);

			s_t = "";
			site_attr = "";
			String agentId = input_data.getProperty("ADSL-Agent-Remote-Id");

			Site site = siteManager.findByIpAndAsAndPort(ip, as, nas_port_id_ssid);
			if (site != null) {
				if (!site.isEnabled()) {
					return "FAIL disabled-site";
				}
				RadiusParams rp = site.getRadiusParams();
				if (Utils.isData(rp.getAuthattr())) {
					site_attr = rp.getAuthattr() + " ";
				}

				siteId = site.getId();

				LimitParams lp = siteManager.getLimitParams(site);

				if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
					s_t = "Session-Timeout=" + lp.getSessLength().intValue() * 60 + "\n";
				}
				
				// Applies the same next-session rule as the ISG path, limited to this site unless
				// any-site is set.
				if (as.getRadiusParams().isMacauth()) {
					Customer cust = customerManager.findByMac(mac);

					if (customerManager.isCustomerBlocked(cust)) {
						return "FAIL blocked-customer";
					}

					if (cust != null && cust.getLastValidateDate() != -1L && Utils.isData(cust.getSmsCode())) {
						if (lp.isCheckNextSessionTransparent()) {
							int back = lp.getNextSessionDelay().intValue() * 60;
							long rs = sessionManager.countRecentEndBySite(mac, now, back,
									lp.isNextSessionAnySite() ? null : siteId);

							log.debug("AUTH Juniper transparent next session MAC=" + mac + ", NAS_IP=" + nas_ip
									+ ", site_id=" + siteId + ", back=" + back + " s., counter=" + rs
									+ (rs > 0 ? ", PERMIT" : ", DENY"));
							if (rs > 0) {
								cemManager.create(new CustomerEvent(mac, "", System.currentTimeMillis(),NotificationType.FIFA_5318, siteId));
								return "OK " + as.getRadiusParams().getMacauthattr().replace("\r", "");
							}
						}
					}
				}

				log.debug("Juniper AUTH MAC=" + mac + ", NAS_IP=" + nas_ip + ", site_id=" + site.getId() + ", port_id="
						+ nas_port_id_ssid + ", agentId='" + agentId + "'");

				return "OK " + s_t + site_attr + as.getRadiusParams().getAuthattr().replace("\r", "");
			} else {
				log.debug("Juniper AUTH Site not detected: nas_port_id_ssid='" + nas_port_id_ssid + "'");
			}

		}

		// Generic path for all types without an earlier return.
		Site site = detectSite(input_data, site_id, ip, nas, ap_ssid, nas_port_id_ssid, as);

		if (site == null) {
			log.debug("AUTH rejected request for undetected site, NAS_IP=" + nas_ip + ", MAC=" + mac);
			return "FAIL site-not-detected";
		}

		if (!site.isEnabled()) {
			log.debug("AUTH rejected request for disabled site, site_id=" + site.getId() + ", MAC=" + mac);
			return "FAIL site-disabled";
		}
		
		// Counted only after the site is known and enabled.
		counterManager.countEvent(CounterType.RADIUS_AUTH, site.getId());

		AuthParams ap = siteManager.getAuthParams(site);

		// The site's last-used time is written at most once per 10 s.
		long lastUsed = siteManager.getLastUsed(site.getId());
		if (lastUsed == 0L || now - lastUsed > 10000) {
			siteManager.updateLastUsed(site.getId());
		}

		cemManager.create(new CustomerEvent(mac, "", System.currentTimeMillis(),NotificationType.FIFA_531, site.getId()));
		
		Customer cust = customerManager.findByMac(mac);

		if (customerManager.isCustomerBlocked(cust)) {
			return "FAIL blocked-customer";
		}

		String password = input_data.getProperty("password");
		if (password == null) {
			password = input_data.getProperty("User-Password");
		}
		// A customer with a stored password must send it or captiveportal_pass. Customers without
		// a stored password skip this check.
		if (cust != null && Utils.isData(cust.getPassword())) {
			if (!cust.getPassword().equals(password) && !captiveportal_pass.equals(password)) {
				return "FAIL customer-password-mismatch";
			}
		}
		
		// When is_roscongress is set, customers with an rc_ login and code WL are checked through
		// roscongressService. A true result resets their validation, logs the reset and refuses
		// access.
		if (is_roscongress && cust != null && Utils.isData(cust.getLogin()) && cust.getLogin().startsWith("rc_") && "WL".equals(cust.getSmsCode())) {
			if (roscongressService.checkActive(cust.getAdLogin(), cust.getPassword())) {
				cust.setSmsCode("");
				cust.setLastValidateDate(-1);
				cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, "checkActive for '" + cust.getLogin() + "' !=1 (MAC Auth)");
				customerManager.update(cust);
				return "FAIL blocked-customer-roscongress";
			}
		}	
		
		// For this brand, on any site other than "1", an existing customer must carry SMS code WL
		// or MAN.
		if (licenseManager.getBrand() == Brand.KRSK2019) {
			if (!site.getId().equals("1")) {
				if (cust != null) {
					// Non-accredited customers should reauth
					if (! (cust.getSmsCode().equals("WL") || cust.getSmsCode().equals("MAN"))) {
						return "FAIL need-reauth-by-accred";
					}
				}
			}
		}

		// Check MAC transparent full sessions
		LimitParams lp = siteManager.getLimitParams(site);
		// Transparent rules apply only to validated customers: lastValidateDate is not -1 and an
		// SMS code is present.
		if (cust != null && cust.getLastValidateDate() != -1L && Utils.isData(cust.getSmsCode())) {
			// First-session rule for a customer idle longer than mac_auth_interval. Sessions are
			// counted over the last delay hours (× 3600 s), limited to this site when configured.
			// A count of zero grants a free session whose length is minutes × 60, so 15 gives 900.
			if (lp.isCheckFirstSessionLength() && now - cust.getLastUseDate() > mac_auth_interval * 1000L) {
				int back = lp.getFirstSessionDelay().intValue() * 3600;
				long rs = sessionManager.countRecentBySite(mac, now, back,
						lp.isFirstSessionOnlyThisSite() ? site.getId() : null);

				log.debug("AUTH transparent first session MAC=" + mac + ", NAS_IP=" + nas_ip + ", back=" + back
						+ " s., counter=" + rs + (rs == 0 ? ", PERMIT" : ", DENY"));
				if (rs == 0) {
					int st = 0;
					if (lp.getFirstSessionLength() != null && lp.getFirstSessionLength().intValue() != 0) {
						st = lp.getFirstSessionLength().intValue() * 60;
					}
					return applyNasLimits(site, cust, as, st, ap, false);
				}
			}

			// Next-session rule: any session ended within the last delay minutes admits the
			// customer with no timeout override.
			if (lp.isCheckNextSessionTransparent()) {
				int back = lp.getNextSessionDelay().intValue() * 60;
				long rs = sessionManager.countRecentEndBySite(mac, now, back,
						lp.isNextSessionAnySite() ? null : site.getId());

				log.debug("AUTH transparent next session MAC=" + mac + ", NAS_IP=" + nas_ip + ", site_id=" + site.getId()
						+ ", back=" + back + " s., counter=" + rs + (rs > 0 ? ", PERMIT" : ", DENY"));
				if (rs > 0) {
					cemManager.create(new CustomerEvent(mac, "", System.currentTimeMillis(),NotificationType.FIFA_5318, site.getId()));
					return applyNasLimits(site, cust, as, 0, ap, false);
				}
			}
		}

		// Web-auth redirect for this type. With a RADIUS secret set and an auth attribute starting
		// with the AV-pair prefix tested here, a new customer, or one without noad who has been
		// idle past mac_auth_interval, gets that attribute back. Its %URL% is replaced by a query
		// string of MAC, NAS IP, SSID, AP and session ID.
		if ("Cisco WLC".equals(as.getType())) {
			RadiusParams radp = as.getRadiusParams();
			if (radp.getSecret() != null && radp.getSecret().length() > 0) {
				if (radp.getAuthattr() != null && radp.getAuthattr().toLowerCase().startsWith("cisco-avpair")) {
					if (cust == null || (!cust.isNoad() && now - cust.getLastUseDate() > mac_auth_interval * 1000L)) {
						log.debug("Cisco CWA AUTH MAC=" + mac + ", NAS_IP=" + nas_ip + ", CUST="
								+ (cust == null ? "new" : "existing") + ", site_id=" + site.getId());

						String url = "client_mac=" + mac + "&switch_url=" + nas_ip + "&redirect=" + "" + "&wlan="
								+ ap_ssid + "&ap_mac=" + nas + "&sessionId=" + session_id;

						return "OK " + radp.getAuthattr().replace("%URL%", url).replace("\r", "");
					}
				}
			}
		}

		// From this point on a customer record is required.
		if (cust == null) {
			log.debug(AUTH_NO_CUST + ", MAC=" + mac + ", NAS_IP=" + nas_ip);
			return "FAIL no-customer";
		}

		// SMS validity becomes 9999 when it parses to 0, and it is passed to needRevalidateSms.
		// TRANSPARENT sites and noad customers skip this check.
		int val = Utils.parseInt(ap.getSmsValidity());
		if (val == 0) {
			val = 9999;
		}

		if (cust.getPhone() != null) {
			if (!cust.isNoad() && cust.needRevalidateSms(val) && ap.getMethod() != AccessMethod.TRANSPARENT) {
				log.debug(AUTH_INVALID_AUTH
						+ ", MAC=" + mac + ", val=" + val
						+ ", site_id=" + site.getId());
				return "FAIL expired-auth";
			}
		}

		// noad customers get fixed attributes: a one-day timeout (86400 s) and equal average
		// rates, with no session limits applied.
		if (cust.isNoad()) {
			log.debug("AUTH VIP, MAC=" + cust.getMac());
			return "OK Session-Timeout=86400\n" + "Huawei-Output-Average-Rate=60000000\n"
					+ "Huawei-Input-Average-Rate=60000000";
		}

		int desired_session_timeout = 0;
		// On a MAC-auth server, a customer idle past mac_auth_interval (more than 60000 ms with
		// the default) is admitted only through the next-session rule. Customers without a payment
		// record then get the NAS limits. A payment record that asks for ads, or that is unpaid,
		// gets its own failure. Every other outcome of this block ends with
		// mac-auth-no-transparent.
		if (now - cust.getLastUseDate() > mac_auth_interval * 1000L) {
			if ( as.getRadiusParams().isMacauth()) {
				// To start next transparent MAC session, check timeout from previous session
				if (lp.isCheckNextSessionTransparent()) {
					int back = lp.getNextSessionDelay().intValue() * 60;
					long rs = sessionManager.countRecentEndBySite(mac, now, back,
							lp.isNextSessionAnySite() ? null : site.getId());

					log.debug("AUTH MAC transparent next session MAC=" + mac + ", NAS_IP=" + nas_ip + ", site_id="
							+ site.getId() + ", back=" + back + " s., counter=" + rs
							+ (rs > 0 ? ", PERMIT" : ", DENY"));
					if (rs <= 0) {
						return "FAIL mac-auth-transparent-no-sess";
					}
					cemManager.create(new CustomerEvent(mac, "", System.currentTimeMillis(),NotificationType.FIFA_5318, site.getId()));

					// The extra countRecentEndBySite call with a zero window is made only for this
					// log line.
					log.debug("AUTH MAC=" + mac + " now=" + now + ", last_use=" + cust.getLastUseDate() + ", paid="
							+ cust.getPayment() + ", until="
							+ (cust.getPayment() != null ? cust.getPayment().getPaidUntil() : "-") + ", site_id="
							+ site.getId() + ", countRecentEndBySite="
							+ sessionManager.countRecentEndBySite(mac, now, 0,
									lp.isNextSessionAnySite() ? null : site.getId()));

					if (cust.getPayment() == null) {
						return applyNasLimits(site, cust, as, 0, ap, false);
					}

					PaymentData pd = cust.getPayment();
					if (pd.isShowAdv()) {
						return "FAIL mac-auth-adv";
					}
					if (pd.getPaidUntil() <= now) {
						return "FAIL mac-auth-needpay";
					}
				}
				log.debug("AUTH MAC transparent next session is disabled, MAC=" + mac + ", NAS_IP=" + nas_ip
						+ ", site_id=" + site.getId());
				return "FAIL mac-auth-no-transparent";
			}
		}
		
		// Idle customers are refused. Active customers get their last use and IP refreshed,
		// written at most once per 10 s.
		if (now - cust.getLastUseDate() > mac_auth_interval * 1000L) {
			log.debug("AUTH MAC " + mac + " expired, now=" + now + ", last_use=" + cust.getLastUseDate());
			return "FAIL mac-auth-expired";
		} else if (cust.getLastUseDate() == 0L || now - cust.getLastUseDate() > 10000) {
			cust.setLastUseDate(now);
			if (ip != null) {
				cust.setIp(ip);
			}
			customerManager.update(cust);
		}

		// The session is looked up by the ID produced in process_cmd2; a missing session is built
		// from the request.
		Session sess = null;
		if (session_id != null) {
			sess = sessionManager.find(session_id);
		}

		if (sess == null) {
			// Create new one and fill all fields for future use
			sess = new Session();
			sess.setId(session_id);
			sess.setIp(ip);
			sess.setServer(nas_ip);
			sess.setStartTime(now);
			sess.setMac(mac);
			sess.setCustomerId(cust.getId());
			sess.setSiteId(site.getId());

			// Types given start time 0 are not saved below, so their accounting Start creates the
			// session. Unlisted types, and listed types that only set AP fields, keep start time
			// now and are saved here.
			switch (as.getType()) {
			case "Ruckus":
				sess.setStartTime(0);
				break;
			case "Bluesocket vWLC":
				sess.setStartTime(0);
				break;
			case "Cisco WLC":
				sess.setAp_mac(nas);
				sess.setAp_name("(Cisco AP)");
				break;
			case "Zyxel":
				sess.setStartTime(0);
				break;
			case "Meraki":
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name(setSSID(ap_ssid));
				break;
			case "CoovaChilli":
				sess.setStartTime(0);
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(CoovaChilli)");
				break;
			case "Rotek":
				sess.setStartTime(0);
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Rotek)");
				break;
			case "Keenetic":
				sess.setStartTime(0);
				sess.setAp_mac(nas.toUpperCase());
				sess.setAp_name("(Keenetic)");
				break;
			case "pfSense":
				sess.setStartTime(0);
				break;
			case "Aruba":
				sess.setStartTime(0);
				break;
			case "Cambium":
				sess.setStartTime(0);
				break;
			case "HP MSM":
				sess.setStartTime(0);
				break;
			case "TpLink":
				sess.setStartTime(0);
				break;
			case "Huawei":
				sess.setStartTime(0);
				break;
			case "H3C":
				sess.setStartTime(0);
				break;
			case "DCN":
				sess.setStartTime(0);
				break;
			case "Ruijie":
				sess.setStartTime(0);
				break;
			case "Avaya":
				sess.setStartTime(0);
				break;
			case "FortiWLC":
				sess.setStartTime(0);
				sess.setAp_name(setSSID(ap_ssid));
				break;
			case "Mist":
				sess.setStartTime(0);
				break;
			case "Wing":
				sess.setAp_mac(nas.toUpperCase());
				String symbol_ssid = input_data.getProperty("Symbol-Current-ESSID");
				sess.setAp_name((symbol_ssid != null ? symbol_ssid + " " : "") + "(WiNG)");
				break;
			}

			log.debug("AUTH for new session ID=" + sess.getId() + ", request MAC=" + mac + ", IP="
					+ ip + ", cust_clientid=" + cust.getClientId() + ", site_id=" + site.getId());
		} else {
			log.debug("AUTH for existing session ID=" + sess.getId() + ", request MAC=" + mac + ", IP="
					+ ip + ", site_id=" + site.getId());
		}

		// Tells applySessionLimits whether this call saved the session.
		boolean auth_session_created = false;
		// to prevent auth double counting for existing session ID with 0 start_time
		if (sess.getStartTime() != 0) {
			sess.updateSocnetFromCust(cust);			
			sessionManager.update(sess);
			auth_session_created = true;
		}

		return applyNasLimits(site, cust, as, desired_session_timeout, ap, auth_session_created);
	}	
	
	/**
	 * Relays one accounting message to the external RADIUS server as a new Accounting-Request from
	 * this system's own NAS identity. For AA:BB:CC:DD:EE:FF the user name becomes aabbccddeeff and
	 * Calling-Station-Id becomes aa-bb-cc-dd-ee-ff, and the site's external server ID fills the
	 * WLAN ID attribute. It returns OK only on an Accounting-Response; any other reply, or a
	 * RADIUS or I/O error, gives a FAIL reason, and the client is closed in every case.
	 */
	private String extportal_acct(String mac, String ip, String nas, String ap_ssid, String session_id, String wlan_id, String acct_type, Properties input_data) {
		RadiusClient rc = new RadiusClient(extportal_ip, extportal_key);

		String smac = mac.replaceAll(":", "").toLowerCase();

		// Status codes follow RADIUS: 1 is Start, 2 is Stop and 3 is Interim-Update. Any other
		// type keeps the initial value.
		int acctStatusType = 7;
		if ("Start".equals(acct_type)) {
			acctStatusType = 1;
		} else if ("Interim-Update".equals(acct_type)) {
			acctStatusType = 3;
		} else if ("Stop".equals(acct_type)) {
			acctStatusType = 2;
		}

		AccountingRequest ar = new AccountingRequest(smac, acctStatusType);
		ar.addAttribute("User-Name", smac);
		if (Utils.isData(ip)) {
			ar.addAttribute("Framed-IP-Address", ip);
		}
		if (Utils.isData(wlan_id)) {
			ar.addAttribute("Airespace-Wlan-Id", wlan_id);
		}

		ar.addAttribute("NAS-Identifier", extportal_own_nas_id);
		ar.addAttribute("NAS-IP-Address", extportal_own_nas_ip);
		ar.addAttribute("Calling-Station-Id", mac.replaceAll(":", "-").toLowerCase());
		ar.addAttribute("Called-Station-Id", nas + ":" + ap_ssid);
		ar.addAttribute("NAS-Port-Type", "Wireless-802.11");
		ar.addAttribute("Acct-Session-Id", session_id);

		// A vendor-specific attribute carries the session ID as audit-session-id.
		VendorSpecificAttribute vsa = new VendorSpecificAttribute(9);
		vsa.addSubAttribute("Cisco-AVPair", "audit-session-id=" + session_id);
		ar.addAttribute(vsa);
		
		// The numeric codes here and below are the standard RADIUS accounting attribute types for
		// the property read in each call.
		ar.addAttribute(new IntegerAttribute(41, Utils.parseInt(input_data.getProperty("Acct-Delay-Time"))));
			
		// Octet counters are widened as in acctCmd, then sent as 32-bit integers together with the
		// request's gigaword counts.
		if (acctStatusType == 3 || acctStatusType == 2) {
			// Interim-Update or Stop
			long rcvd = Utils.parseLong(input_data.getProperty("Acct-Output-Octets"));
			if (rcvd < 0) {
				rcvd = 4294967296L + rcvd;
			}
			long sent = Utils.parseLong(input_data.getProperty("Acct-Input-Octets"));
			if (sent < 0) {
				sent = 4294967296L + sent;
			}
			ar.addAttribute(new IntegerAttribute(42, (int)sent));
			ar.addAttribute(new IntegerAttribute(43, (int)rcvd));
			
			ar.addAttribute(new IntegerAttribute(46, Utils.parseInt(input_data.getProperty("Acct-Session-Time"))));
			ar.addAttribute(new IntegerAttribute(52, Utils.parseInt(input_data.getProperty("Acct-Input-Gigawords"))));
			ar.addAttribute(new IntegerAttribute(53, Utils.parseInt(input_data.getProperty("Acct-Output-Gigawords"))));
			
			ar.addAttribute(new IntegerAttribute(47, Utils.parseInt(input_data.getProperty("Acct-Input-Packets"))));
			ar.addAttribute(new IntegerAttribute(48, Utils.parseInt(input_data.getProperty("Acct-Output-Packets"))));			
		}
		
		// extportal_retries and extportal_timeout come from init, with defaults of 1 and 300.
		rc.setRetryCount(extportal_retries);
		try {
			rc.setSocketTimeout(extportal_timeout);
			RadiusPacket response = rc.account(ar);
			int r_t = response.getPacketType();
			if (r_t != RadiusPacket.ACCOUNTING_RESPONSE) {
				return "FAIL extportal-radius-reject";
			}
			log.debug("ACCT EXTRADIUS " + acct_type + " OK");
			return "OK";
		} catch (RadiusException | IOException x) {
			log.debug("ACCT EXTRADIUS " + acct_type + " {} failure", extportal_ip);
			return "FAIL extportal-radius-acct-failure";
		} finally {
			rc.close();
		}
	}
	
	/**
	 * Picks the site in this order: explicit site ID, then AP MAC, then SSID (only when no WLAN or
	 * VLAN ID attribute is present), then WLAN or VLAN ID on this server and then on any server.
	 * After that come IP and access server, in the order set by non_overlapped_ip, and finally
	 * site "1" when site_1_fallback is on. Returns null when nothing matches.
	 */
	private Site detectSite(Properties input_data, String site_id, String ip, String nas, String ap_ssid,
			String nas_port_id_ssid, AccessServer as) {
		Site site = null;

		if (site_id != null) {
			site = siteManager.find(site_id);
		}

		if (site == null) {
			site = siteManager.findByMac(nas);
		}

		if (site == null) {
			// Check Airespace-Wlan-Id and Ruckus-VLAN-ID first, then SSID
			String vlan_wlan_id = input_data.getProperty("Airespace-Wlan-Id");
			if (vlan_wlan_id == null) {
				vlan_wlan_id = input_data.getProperty("Ruckus-VLAN-ID");
			}
			// SSID sources in order: the value parsed from the NAS field, then two vendor SSID
			// attributes.
			if (vlan_wlan_id == null) {
				if (!Utils.isData(ap_ssid)) {
					ap_ssid = input_data.getProperty("Aruba-Essid-Name");
				}
				if (!Utils.isData(ap_ssid)) {
					ap_ssid = input_data.getProperty("Symbol-Current-ESSID");
				}
				if (Utils.isData(ap_ssid)) {
					site = siteManager.findBySsid(ap_ssid);
				}
			}
			if (site == null) {
				// Without an ID attribute, NAS-Port-Id may carry one after "vlanid=", so "port
				// vlanid=20" gives 20.
				if (vlan_wlan_id == null && nas_port_id_ssid != null) {
					int j = nas_port_id_ssid.indexOf("vlanid=");
					if (j != -1) {
						vlan_wlan_id = nas_port_id_ssid.substring(j + "vlanid=".length());
					}
				}
				if (vlan_wlan_id != null) {
					if (as != null) {
						site = siteManager.findByAsExtId(as.getId(), vlan_wlan_id, ip);
					}
					if (site == null) {
						site = siteManager.findByAsExtId(null, vlan_wlan_id, ip);
					}
				}
			}
		}

		// With non_overlapped_ip, the IP lookup runs first, so a site's IP range wins over the
		// server binding. Otherwise the server binding wins.
		if (non_overlapped_ip) {
			// Find site by IP or by Access Server
			if (site == null) {
				site = siteManager.findByIp(ip);
			}
			if (site == null && as != null) {
				site = siteManager.findByAs(as.getId());
			}
		} else {
			// Find site by Access Server or IP
			if (site == null && as != null) {
				site = siteManager.findByAs(as.getId());
			}
			if (site == null) {
				site = siteManager.findByIp(ip); 
			}
		}
		
		if (site == null && site_1_fallback) {
			site = siteManager.find("1");
		}
		return site;
	}

	/**
	 * Appends " SSID: name" to AP names, or nothing when the SSID is null or empty.
	 */
	private String setSSID(String ap_ssid) {
		return ap_ssid != null && ap_ssid.length() > 0 ? " SSID: " + ap_ssid : "";
	}

	private String formatDate(Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	/**
	 * Turns site or global limits plus per-customer overrides into reply attributes for the server
	 * type. Session-limit checks in customerManager can refuse the request first. Each type has
	 * its own attribute names and units. Types with no branch, and branches that built no
	 * attributes, fall through to the recent-overlimit shaper and otherwise to a plain OK.
	 */
	private String applyNasLimits(Site site, Customer cust, AccessServer as, int desired_session_timeout, AuthParams ap, boolean auth_session_created) {

		LimitParams lp;
		
		if (site != null) {
			lp = siteManager.getLimitParams(site);
		} else {
			// Without a site, global settings supply the limits. A new default LimitParams is used
			// when neither source has any.
			lp = settingsManager.find().getLimitParams();
		}
		if (lp == null) {
			lp = new LimitParams();
		}
	
		// noad customers skip the session limits. A returned reason refuses the request as "FAIL "
		// plus that reason.
		if (cust == null || !cust.isNoad()) {
			String sl = customerManager.applySessionLimits(lp, cust, auth_session_created);
			if (sl != null) {
				log.debug("applyNasLimits MAC="
						+ (cust != null ? cust.getMac() : "") + ", reject due to " + sl);
				return "FAIL " + sl;
			}
		}		

		if (cust != null) {
			// Customer speed overrides: 0 removes that direction's limit, any other value replaces
			// it, and in both cases speed limiting is switched on.
			if (cust.getSpeedLimitRx() != null) {
				if (cust.getSpeedLimitRx() == 0) {
					lp.setSpeedLimitRx(null);
				} else {
					lp.setSpeedLimitRx(cust.getSpeedLimitRx());
				}
				lp.setCheckSpeedLimit(true);
			}
			if (cust.getSpeedLimitTx() != null) {
				if (cust.getSpeedLimitTx() == 0) {
					lp.setSpeedLimitTx(null);
				} else {
					lp.setSpeedLimitTx(cust.getSpeedLimitTx());
				}
				lp.setCheckSpeedLimit(true);
			}

			// getMaximumSessionTime combines the requested timeout with the parsed SMS validity.
			desired_session_timeout = cust.getMaximumSessionTime(desired_session_timeout,
					Utils.parseInt(ap.getSmsValidity()));
		}
		
		// A non-zero timeout becomes the session length and enables the check. Each branch below
		// multiplies it by 60 for Session-Timeout.
		if (desired_session_timeout != 0) {
			lp.setCheckSessLength(true);
			lp.setSessLength(desired_session_timeout);
		}

		// A missing rate direction is written as 300M, so an rx of 512 alone gives 512k/300M. The
		// volume limit is MB × 1048576 bytes.
		if ("Mikrotik".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			if (lp.isCheckVolumeLimit() && lp.getVolumeLimit() != null) {
				ret.add("Mikrotik-Total-Limit=" + (lp.getVolumeLimit().intValue() * 1024 * 1024L));
			}
			if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
				Integer rx = lp.getSpeedLimitRx();
				Integer tx = lp.getSpeedLimitTx();
				if (rx != null && tx == null) {
					ret.add("Mikrotik-Rate-Limit=" + rx + "k/300M");
				} else if (rx == null && tx != null) {
					ret.add("Mikrotik-Rate-Limit=300M/" + tx + "k");
				} else if (rx != null) {
					ret.add("Mikrotik-Rate-Limit=" + tx + "k/" + rx + "k");
				}
			}
			// Site and server post-auth attributes are appended without overriding keys already
			// set. With nothing to send, this branch falls through to the overlimit shaper.
			addPostAuthAttrs(ret, site, as);
			if (ret.size() > 0) {
				return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
			}
		} else if (("Bluesocket vWLC").equals(as.getType())) {
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				return "OK Session-Timeout=" + (lp.getSessLength().intValue() * 60);
			}
		} else if ("Cisco WLC".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			if (lp.isCheckSpeedLimit() && lp.getSpeedLimitRx() != null) {
				Integer rx = lp.getSpeedLimitRx();
				if (rx != null) {
					ret.add("Airespace-Data-Bandwidth-Average-Contract=" + rx);
					ret.add("Airespace-Real-Time-Bandwidth-Average-Contract=" + rx);
					ret.add("Airespace-Data-Bandwidth-Burst-Contract=" + rx);
					ret.add("Airespace-Real-Time-Bandwidth-Burst-Contract=" + rx);
				}
				Integer tx = lp.getSpeedLimitTx();
				if (tx != null) {
					ret.add("Airespace-Data-Bandwidth-Average-Contract-Upstream=" + tx);
					ret.add("Airespace-Real-Time-Bandwidth-Average-Contract-Upstream=" + tx);
					ret.add("Airespace-Data-Bandwidth-Burst-Contract-Upstream=" + tx);
					ret.add("Airespace-Real-Time-Bandwidth-Burst-Contract-Upstream=" + tx);
				}
			}
			addPostAuthAttrs(ret, site, as);
			if (ret.size() > 0) {
				return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
			}
		} else if ("pfSense".equals(as.getType()) || "TpLink".equals(as.getType())) {
			// These types also get a fixed 300 s interim interval, and speeds go out as WISPr
			// attributes × 1024.
			List<String> ret = new LinkedList<>();
			ret.add("Acct-Interim-Interval=300");
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			addBandwidth(lp, ret);
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Aruba".equals(as.getType()) || "Zyxel".equals(as.getType()) || "Avaya".equals(as.getType()) || "FortiWLC".equals(as.getType()) || "Wing".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("HP MSM".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			ret.add("Acct-Interim-Interval=300");
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("CoovaChilli".equals(as.getType()) || "Rotek".equals(as.getType()) || "Keenetic".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			ret.add("Acct-Interim-Interval=300");
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
				Integer rx = lp.getSpeedLimitRx();
				Integer tx = lp.getSpeedLimitTx();
				if (rx != null) {
					ret.add("ChilliSpot-Bandwidth-Max-Down=" + (rx * 1024L));
				}
				if (tx != null) {
					ret.add("ChilliSpot-Bandwidth-Max-Up=" + (tx * 1024L));
				}
			}
			// The volume is MB × 1048576, so 100 gives 104857600 octets.
			if (lp.isCheckVolumeLimit() && lp.getVolumeLimit() != 0) {
				// volume limit is in Mbytes
				ret.add("ChilliSpot-Max-Total-Octets=" + (lp.getVolumeLimit() * 1024 * 1024L));
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Cambium".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			// no Acct-Interim-Interval
			if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
				Integer rx = lp.getSpeedLimitRx();
				Integer tx = lp.getSpeedLimitTx();
				if (rx != null) {
					ret.add("WISPr-Bandwidth-Max-Down=" + rx);
				}
				if (tx != null) {
					ret.add("WISPr-Bandwidth-Max-Up=" + tx);
				}
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Ruckus".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			addBandwidth(lp, ret);
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Huawei".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
				Integer rx = lp.getSpeedLimitRx();
				Integer tx = lp.getSpeedLimitTx();
				if (rx != null) {
					ret.add("Huawei-Output-Average-Rate=" + (rx * 1024L));
				}
				if (tx != null) {
					ret.add("Huawei-Input-Average-Rate=" + (tx * 1024L));
				}
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("DCN".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Ruijie".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		} else if ("Meraki".equals(as.getType())) {
			List<String> ret = new LinkedList<>();
			if (lp.isCheckSessLength() && lp.getSessLength().intValue() != 0) {
				ret.add("Session-Timeout=" + (lp.getSessLength().intValue() * 60));
			}
			if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
				Integer rx = lp.getSpeedLimitRx();
				Integer tx = lp.getSpeedLimitTx();
				// For this type, Rx maps to upstream and Tx to downstream, both × 1024.
				if (rx != null) {
					ret.add("Maximum-Data-Rate-Upstream=" + (rx * 1024L));
				}
				if (tx != null) {
					ret.add("Maximum-Data-Rate-Downstream=" + (tx * 1024L));
				}
			}
			addPostAuthAttrs(ret, site, as);
			return "OK " + StringUtils.collectionToDelimitedString(ret, "\n");
		}		
		
		// Applies to customers overlimited within the last 100000 ms, on a site whose over-limit
		// action is PASS. They get the site's over-limit rate in the format shown above, for the
		// type tested here only.
		if (cust != null && System.currentTimeMillis() - cust.getWhenOverlimited() < 100000 && site != null) {
			// Recently overlimited customer: apply the site's over-limit shaper (Mikrotik with PASS action only)
			lp = siteManager.getLimitParams(site);
			if (lp != null) {
				if ("Mikrotik".equals(as.getType())) {
					if ("PASS".equals(lp.getActionOver())) {
						Integer rx = lp.getSpeedLimitOverRx();
						Integer tx = lp.getSpeedLimitOverTx();
						if (rx != null && tx == null) {
							return "OK Mikrotik-Rate-Limit=" + rx + "k/300M";
						} else if (rx == null && tx != null) {
							return "OK Mikrotik-Rate-Limit=300M/" + tx + "k";
						} else if (rx != null) {
							return "OK Mikrotik-Rate-Limit=" + tx + "k/" + rx + "k";
						}
					}
				}
			}
		}
		
		return "OK";
	}
	
	/**
	 * Site attributes are added before the server's, so on a repeated key the site value wins, and
	 * both yield to attributes already in the list. Each value is split on whitespace. An empty
	 * value yields a single empty token, which the key check drops.
	 */
	private void addPostAuthAttrs(List<String> attrs, Site site, AccessServer as) {
		String[] site_coa = {};
		RadiusParams rp = site.getRadiusParams();
		if (Utils.isData(rp.getCoaattr())) {
			site_coa = rp.getCoaattr().split("\\s+");
		}
		if (site_coa.length > 0) {
			addPostAuthAttributeFromArray(attrs, site_coa);
		}

		String[] as_coa = as.getRadiusParams().getCoaattr().split("\\s+");
		if (as_coa.length > 0) {
			addPostAuthAttributeFromArray(attrs, as_coa);
		}
	}
	
	/**
	 * Adds each key=value token whose key has at least two characters, unless an existing
	 * attribute starts with that key. For example, with Session-Timeout=600 present,
	 * Session-Timeout=900 is skipped. Tokens without "=" are dropped. New tokens are compared only
	 * with the list as it was before this call, so repeats within one array are all added.
	 */
	private void addPostAuthAttributeFromArray(List<String> attrs, String[] array) {
		List<String> newattrs = new LinkedList<>();
		for (String nattr : array) {
			boolean skip = false;
			String[] nattr_keys = nattr.split("=", 2);
			if (nattr_keys.length == 2 && nattr_keys[0].length() >= 2) {
				for (String eattr : attrs) {
					if (eattr.startsWith(nattr_keys[0])) {
						skip = true;
						break;
					}
				}
				if (!skip) {
					newattrs.add(nattr);
				}
			}
		}
		attrs.addAll(newattrs);
	}
	
	/**
	 * Speeds × 1024 go into WISPr max down (rx) and max up (tx).
	 */
	private void addBandwidth(LimitParams lp, List<String> ret) {
		if (lp.isCheckSpeedLimit() && (lp.getSpeedLimitRx() != null || lp.getSpeedLimitTx() != null)) {
			Integer rx = lp.getSpeedLimitRx();
			Integer tx = lp.getSpeedLimitTx();
			if (rx != null) {
				ret.add("WISPr-Bandwidth-Max-Down=" + (rx * 1024L));
			}
			if (tx != null) {
				ret.add("WISPr-Bandwidth-Max-Up=" + (tx * 1024L));
			}
		}
	}
	
	/**
	 * Parses 0x-prefixed hex DHCP options as type-length-value records and returns the ASCII value
	 * of option 12, the host name, so 0x0c03616263 gives "abc". It returns null for null input, a
	 * missing prefix, no option 12, or input that throws while being parsed.
	 */
	private String alcatel_parse_dhcp_options(String dhcp_options) {
		try {
			if (dhcp_options != null && dhcp_options.startsWith("0x")) {
				int len = dhcp_options.length() - 2;

				byte[] data = new byte[len / 2];
				for (int i = 0; i < len; i += 2) {
					data[(i / 2)] = ((byte) ((Character.digit(dhcp_options.charAt(i + 2), 16) << 4) + Character
							.digit(dhcp_options.charAt(i + 3), 16)));
				}

				int p = 0;
				while (p < data.length) {
					int type = data[(p++)] & 0xFF;
					int length = data[(p++)] & 0xFF;

					if (type == 12) {
						byte[] value = Arrays.copyOfRange(data, p, p + length);
						return new String(value, StandardCharsets.US_ASCII);
					}
					p += length;
				}
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Drops the first seven characters and parses the rest as hex. Null or unparsable input gives
	 * 0, so a missing counter adds nothing.
	 */
	private long alcatel_hexconv(String data) {
		try {
			String d2 = data.substring(7);
			return Long.parseLong(d2, 16);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Runs on the HostIdHandler thread. It needs a server with address, login, a non-empty
	 * password and getname set, or it does nothing. Two server types are served: an API query of
	 * DHCP leases by MAC, and an HTTPS status query. A name that is found becomes the customer's
	 * client ID and is logged as SETID.
	 */
	private void updateHostIdentity(final String nas_ip, Session sess, final Customer cust) {
		final AccessServer as = accessServerManager.findByIp(nas_ip);		
		if (as == null || as.getIpOrRealIp() == null || as.getLogin() == null || as.getPassword() == null)
			return;
		if (as.getPassword().length() == 0 || !as.isGetname()) {
			return;
		}
		if ("Mikrotik".equals(as.getType())) {
			try {
				long t_start = System.currentTimeMillis();
				// Connections are reused per NAS IP. A new connection is opened, stored, logged in
				// and given a 1000 ms timeout.
				ApiConnection con = mk_api_con.get(nas_ip);
				if (con == null || !con.isConnected()) {
					log.debug("updateHostIdentity connecting to NAS " + nas_ip + " of " + mk_api_con.size());
					con = ApiConnection.connect(as.getIpOrRealIp());
					mk_api_con.put(nas_ip, con);
					con.login(as.getLogin(), as.getPassword());
					con.setTimeout(1000);
					log.debug("updateHostIdentity connected to NAS " + nas_ip);
				}

				log.debug("updateHostIdentity at " + nas_ip + " looking for " + sess.getIp());
				// The listener interrupts this thread when a reply arrives, which ends the sleep
				// early. A full 3 s sleep means no reply yet, and whatever hn holds is still used.
				UpdateHostIdentityTask_ResultListener rl = new UpdateHostIdentityTask_ResultListener(nas_ip,
						Thread.currentThread());

				boolean complete = false;

				String tag = con.execute(
						"/ip/dhcp-server/lease/print value-list where mac-address=" + sess.getMac() + " return host-name",
						rl);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException x) {
					complete = true;
				}
				if (complete) {
					log.debug("updateHostIdentity at " + nas_ip + " lookup took " + (System.currentTimeMillis() - t_start)
							+ " ms.");
				} else {
					log.debug("updateHostIdentity at " + nas_ip + " incomplete");
				}
				Properties pr = null;
				if (rl.hn != null) {
					cust.setClientId(rl.hn);
					log.debug("updateHostIdentity client=" + cust.getIp() + ", mac=" + cust.getMac()
							+ ", hostname set to '" + cust.getClientId() + "'");
					customerManager.update(cust);
					pr = new Properties();
					pr.put("Customer", cust.getLogin());
					pr.put("MAC", cust.getMac());
					pr.put("Hostname", cust.getClientId());
					pr.put("IP", cust.getIp());
					cmdServiceLogManager.create(new CmdServiceLog("SETID", pr));
				}
				if (pr == null) {
					log.debug("updateHostIdentity client=" + cust.getIp() + ", mac=" + cust.getMac()
							+ ", no hostname found");
				}
				// The asynchronous query is cancelled after the wait.
				con.cancel(tag);
			} catch (Exception e) {
				// Any failure drops the cached connection so the next task reconnects.
				log.info("updateHostIdentity NAS " + nas_ip + " Exception " + e.getMessage());
				closeMikrotikConnection(mk_api_con.remove(nas_ip));
			}

		} else if ("Bluesocket vWLC".equals(as.getType())) {
			HttpGet get = new HttpGet();
			// The MAC is passed as the search term. Responses shorter than 10 characters, and I/O
			// errors, end the lookup quietly.
			String url = "https://" + nas_ip + ":3000/datatables/active_user_statuses?sSearch=" + cust.getMac();
			try {
				String res;
				try {
					res = BluesocketService.getBluesocketUserStatus(as.getLogin(), as.getPassword(), url);
					if (res.length() < 10) {
						return;
					}
				} catch (IOException x) {
					return;
				}

				ObjectMapper mapper = new ObjectMapper();
				JsonNode object = mapper.readValue(res, JsonNode.class);

				if (object != null) {
					// The first row of aaData must have more than 19 columns. Column 7 gives the
					// client ID, columns 13 and 14 form the AP name as "13 (14)", and column 15 is
					// the SSID for the log. toString keeps the JSON quotes, which the regex
					// strips.
					JsonNode k1 = object.get("aaData");
					if (k1 != null) {
						JsonNode kk = k1.get(0);
						if (kk != null && kk.size() > 19) {
							cust.setClientId(kk.get(7).toString().replaceAll("^\"|\"$", ""));
							sess.setAp_name(kk.get(13).toString().replaceAll("^\"|\"$", "") + " ("
									+ kk.get(14).toString().replaceAll("^\"|\"$", "") + ")");
							log.debug("updateHostIdentity Bluesocket nas_ip=" + nas_ip + ", client="
									+ cust.getIp() + ", mac=" + cust.getMac() + ", hostname set to '" + cust.getClientId()
									+ "', ap to '" + sess.getAp_name() + "'");
							customerManager.update(cust);
							sessionManager.update(sess);
							Properties pr = new Properties();
							pr.put("Customer", cust.getLogin());
							pr.put("MAC", cust.getMac());
							pr.put("Hostname", cust.getClientId());
							pr.put("AP-Name", sess.getAp_name());
							pr.put("SSID", kk.get(15).toString().replaceAll("^\"|\"$", ""));
							pr.put("IP", cust.getIp());
							cmdServiceLogManager.create(new CmdServiceLog("SETID", pr));
						}
					}
				}

			} catch (Exception e) {
				log.debug(e.getMessage());
			} finally {
				get.releaseConnection();
			}
		}

	}

	/**
	 * Carries one host-name lookup through uhiq. It holds the session and customer objects that
	 * acctCmd used, so updates made in the lookup land on those same instances.
	 */
	static class UpdateHostIdentityTask {
		String nas_ip;
		Session sess;
		Customer cust;

		UpdateHostIdentityTask(String nas_ip, Session sess, Customer cust) {
			this.nas_ip = nas_ip;
			this.sess = sess;
			this.cust = cust;
		}

		@Override
		public String toString() {
			return "NAS_IP=" + nas_ip + ", CUST=" + cust.getMac() + ", IP=" + cust.getIp();
		}
	}

	/**
	 * Receives the reply to the asynchronous lease query. updateHostIdentity reads hn after its
	 * wait.
	 */
	class UpdateHostIdentityTask_ResultListener implements ResultListener {
		private final String nas_ip;
		private final Thread parent;

		public String hn = null;

		UpdateHostIdentityTask_ResultListener(String nas_ip, Thread parent) {
			this.nas_ip = nas_ip;
			this.parent = parent;
		}

		/**
		 * Stores the host name and wakes the waiting thread.
		 */
		public void receive(Map<String, String> rs) {
			hn = rs.get("host-name");
			parent.interrupt();
		}

		/**
		 * Drops and closes the cached connection so the next lookup reconnects.
		 */
		public void error(MikrotikApiException ex) {
			log.info("updateHostIdentity_RL NAS " + nas_ip + " MikrotikApiException: " + ex.getMessage());
			closeMikrotikConnection(mk_api_con.remove(nas_ip));
		}

		public void completed() {
			log.debug("updateHostIdentity_RL at " + nas_ip + " lookup completed");
		}
	}

	/**
	 * Closes the connection only when it is non-null and connected. Close errors are logged at
	 * debug level.
	 */
	private void closeMikrotikConnection(ApiConnection con) {
		if (con != null && con.isConnected()) {
			try {
				con.close();
			} catch (Exception e) {
				log.debug(e.getMessage(), e);
			}
		}

	}

	/**
	 * Serves one client connection on a pool thread, reading lines until end of stream and
	 * answering each non-empty line. Each answer is flushed without a line terminator.
	 */
	private class HandlerTask implements Runnable {
		private final BufferedReader in;
		private final PrintWriter out;
		private final Socket socket;

		HandlerTask(Socket socket) throws IOException {
			this.socket = socket;
			// Both streams use the platform default charset.
			this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			this.out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
		}

		public void run() {
			log.debug("Start handling client connection");
			// Cluster-wide count of open connections, decremented after the loop ends.
			activeServers.incrementAndGet();

			try {
				while (canWork && socket.isConnected()) {
					String cmd = in.readLine();
					// readLine returns null at end of stream, which ends the connection. Blank
					// lines are skipped.
					if (cmd == null) {
						break;
					} else if (!cmd.isEmpty()) {
						handleCmd(cmd);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			} finally {
				try {
					if (socket.isConnected())
						socket.close();
				} catch (IOException ignored) {
				}
			}
			log.debug("Finish handling client connection");
			activeServers.decrementAndGet();
		}

		/**
		 * Parses "CMD key=value key=value ...". The first space-separated word is the command, and
		 * each remaining word becomes one Properties line, so values cannot contain spaces.
		 * Properties.load splits each line at the first "=" or ":" and treats backslashes as
		 * escapes, so "AUTH mac=AA:BB:CC:DD:EE:FF user=guest" yields the keys mac and user. A line
		 * with fewer than two words is rejected.
		 */
		private void handleCmd(String s) {
			try {
				String[] a = s.split(" ");
				if (a.length < 2) {
					throw new Exception("short input: " + s.length() + " \"" + s + "\"");
				}
				String cmd = a[0];
				StringBuilder data;
				data = new StringBuilder();
				for (int i = 1; i < a.length; i++) {
					data.append(a[i]).append("\n");
				}

				Properties input_data = new Properties();
				input_data.load(new StringReader(data.toString().trim()));
				out.print(process_cmd2(cmd, input_data));
				out.flush();
			} catch (Exception x) {
				log.debug(x.getMessage(), x);
				out.print("REJECT");
				out.flush();
			}
		}
	}
}
