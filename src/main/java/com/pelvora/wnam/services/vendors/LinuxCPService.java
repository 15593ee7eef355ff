/*
 * Grants and revokes network access for clients behind a Linux gateway by adding and removing
 * their IP in the "ACCESS" ipset through /sbin/ipset, and records each grant as a Session.
 * handleAuth resolves the client's MAC and client id from a DHCP lease, taken from a cache or from
 * an external lease-check script, and login then calls openAccess, which runs ipset and stores an
 * ActiveInfo keyed by IP in a Hazelcast map. A scheduled task runs checkAccessTable, which updates
 * traffic counters in that map and removes IPs past the session or idle limit. init must run
 * first, since it creates both maps and the counter that the other methods use.
 */
package com.pelvora.wnam.services.vendors;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.DhcpEntry;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.LoginService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.services.SessionCloseable;
import com.pelvora.wnam.services.StatisticService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class LinuxCPService implements SessionCloseable, LoginService, AuthHandler {

	private final Logger log = LoggerFactory.getLogger(getClass());
	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private SessionManager sessionManager;
	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;
	@Autowired
	private AccessServerManager accessServerManager;
	@Autowired
	private StatisticService statisticService;
	@Autowired
	private SiteManager siteManager;
	@Autowired
	private AppParameterManager environment;
	@Autowired
	private Config config;
	@Qualifier("hazelcastInstance")
	@Autowired
	private HazelcastInstance hazelcastInstance;
	@Autowired
	private ScheduledService scheduledService;

	/**
	 * Cluster-wide counter, incremented once on every openAccess call, whether or not access is
	 * then granted.
	 */
	private PNCounter processedCmds;
	
	/**
	 * Defaults in seconds, replaced in init; this one caps a grant's total length, the next one
	 * its time without any traffic change.
	 */
	private int session_timeout = 1200;
	private int inactive_timeout = 600;

	private String linuxcp_leasescheck_script;

	/**
	 * IP to ActiveInfo for each IP this service has added to the ipset; while an entry exists,
	 * openAccess does not call ipset again for that IP.
	 */
	private Map<String, ActiveInfo> active_2;
	
	// <ip,dhcpentry>
	private Map<String, DhcpEntry> dhcpcache;

	@PostConstruct
	public void init() {
		this.log.info("LinuxCPService started");
		session_timeout = Utils.parseInt(this.environment.getProperty("linuxcp_session_timeout", "1200"));
		inactive_timeout = Utils.parseInt(this.environment.getProperty("linuxcp_inactive_timeout", "600"));
		// An empty value means no script is run, so getDhcpLease can only answer from the cache.
		this.linuxcp_leasescheck_script = this.environment.getProperty("linuxcp_leasescheck_script", "");
		// dhcp_cache_timeout
		int dhcp_cache = Utils.parseInt(this.environment.getProperty("dhcp_cache_timeout", "300"));
		processedCmds = hazelcastInstance.getPNCounter("processed_cmds_counter");
		// The map config carrying the TTL is registered before the map is first fetched, so cached
		// leases expire after dhcp_cache_timeout seconds.
		createCache(dhcp_cache);
		scheduledService.scheduleTask("active_check_task", new CheckAccessTask(), 60L, 60L);
	}
	
	private void createCache(final int expireTimeout) {
		MapConfig conf = new MapConfig("dhcp_map")
				.setEvictionPolicy(EvictionPolicy.LRU)
				.setTimeToLiveSeconds(expireTimeout);
		config.addMapConfig(conf);
		dhcpcache = hazelcastInstance.getMap("dhcp_map");
		active_2 = hazelcastInstance.getMap("active_info_map");
	}

	private DhcpEntry getDhcpLease(final String ip) {
		DhcpEntry e = dhcpcache.get(ip);
		if (e != null)
			return e;

		if (linuxcp_leasescheck_script.length() > 0) {
			try {
				Process p = new ProcessBuilder(linuxcp_leasescheck_script, ip).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String result = reader.readLine();
				int rc = p.waitFor();
				if (rc != 0 || result == null)
					return null;
				String[] r = result.split(" ");
				if (r.length < 2)
					return null;
				e = new DhcpEntry();
				e.setIp(r[0]);
				e.setMac(r[1].toUpperCase());
				if (r.length > 2) {
					e.setClientId(r[2].replace('\n', ' ').trim());
				}
				dhcpcache.put(ip, e);
				return e;
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return null;
	}

	/** Whether the IP has access now: opened here or earlier. */
	private boolean openAccess(final Customer cust, final String ip, final String mac, final String server_address, final String clientId) {
		ActiveInfo ai = active_2.get(ip);
		long now = System.currentTimeMillis();
		processedCmds.incrementAndGet();
		// The block check and the ipset call happen only on the first grant for an IP; later calls
		// return true at once.
		if (ai == null) {
			if (customerManager.isCustomerBlocked(cust))
				return false;
			try {
				// ipset add ACCESS 192.168.200.72
				final Process p = new ProcessBuilder("/sbin/ipset", "add", "ACCESS", ip).start();
				// ipset's stderr is read to the end before waitFor, and the text is used only for
				// the debug log.
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					builder.append(System.getProperty("line.separator"));
				}
				final String result = builder.toString();
				int rc = p.waitFor();
				this.log.debug("LINUX_CP openAccess IP=" + ip + ", res='" + result + "' (" + rc + ")");
				// The client id is saved to the customer even if ipset then fails.
				if (cust != null && clientId != null) {
					cust.setClientId(clientId);
					this.customerManager.update(cust);
				}
				if (rc == 0) {
					// With a null customer a successful ipset call still returns true, but no
					// session or ActiveInfo is stored, so checkAccessTable will never remove that
					// IP.
					if (cust != null) {
						// Marking the lease activated stops handleAuth from logging its redirect
						// line for this IP; the entry is put back because changes to an object
						// returned by a Hazelcast map's get are not stored.
						DhcpEntry entry = dhcpcache.get(ip);
						if (entry != null) {
							entry.setT_activated(now);
							dhcpcache.put(ip, entry);
						}

						Session sess = new Session();
						sess.setId(getSessionId(ip, now));
						sess.setIp(ip);
						sess.setServer(server_address);
						sess.setStartTime(now);
						sess.setMac(mac);
						sess.setCustomerId(cust.getId());
						sess.updateSocnetFromCust(cust);
						sess.setReceived(0L);
						sess.setSent(0L);

						Site site = this.siteManager.findByIp(ip);
						sess.setSiteId(site == null ? "" : site.getId());

						AccessServer as = accessServerManager.findByIp(server_address);
						if (as != null)
							sess.setAp_name(as.getPlace()+" (Linux)");
							
						
						log.debug("LINUX_CP new session '" + sess.getId() + "', request MAC=" + mac + ", IP=" + ip + ", cust_clientid=" + cust.getClientId());

						Properties prop = new Properties();
						prop.setProperty("IP", ip);
						prop.setProperty("MAC", mac);
						if (cust.getClientId() != null)
							prop.setProperty("ClientId", cust.getClientId());
						prop.setProperty("Site", sess.getSiteId());
						prop.setProperty("SessionId", sess.getId());
						this.cmdServiceLogManager.create(new CmdServiceLog("AUTH", prop));

						this.sessionManager.update(sess);
						ai = new ActiveInfo(ip, mac, now);
						active_2.put(ip, ai);

						statisticService.updateActive(ip, sess.getSiteId(), StatisticService.active.CUSTOMER);
					}
					return true;
				} else
					this.log.debug("openAccess IP=" + ip + " failed to call ipset: rc=" + rc);
			} catch (IOException | InterruptedException e) {
				this.log.error("openAccess IP=" + ip + " failed to call ipset: " + e);
			}
			return false;
		} else {
			// Seconds since the first grant for this IP.
			long j = (now - ai.start) / 1000;
			this.log.debug("openAccess IP=" + ip + " already activated " + j + " seconds ago");
			return true;
		}
	}

	private static String getSessionId(final String ip, final long now) {
		return "Linux-" + ip + "-" + now;
	}

	/**
	 * Each run first compares every active session's byte counters with the stored ones: nochange
	 * counts consecutive runs with no change and resets to 0 on any change. An IP is removed when
	 * its grant is older than session_timeout or nochange*60 exceeds inactive_timeout; with 600,
	 * nochange 10 gives 600 and stays, 11 gives 660 and is removed.
	 */
	public void checkAccessTable() {
		if (scheduledService.isDenyRunTasks())
			return;
		if (this.active_2.size() == 0)
			return;
		long now = System.currentTimeMillis();
		// IPs are collected first and removed after the scan, so the map is not changed while its
		// entry set is iterated.
		Set<String> toremove = new HashSet<String>();
		for (Session s : this.sessionManager.findActive()) {
			ActiveInfo ai = this.active_2.get(s.getIp());
			if (ai != null) {
				if (ai.bytesIn == s.getReceived() && ai.bytesOut == s.getSent()) {
					ai.nochange++;
				} else {
					ai.bytesIn = s.getReceived();
					ai.bytesOut = s.getSent();
					ai.nochange = 0;
				}
				// Written back because the ActiveInfo from get is a copy; without the put the
				// counters would never advance.
				active_2.put(s.getIp(), ai);
				statisticService.updateActive(s.getIp(), s.getSiteId(), StatisticService.active.CUSTOMER);
			}
		}
		for (Map.Entry<String, ActiveInfo> entry : active_2.entrySet()) {
			ActiveInfo ai = entry.getValue();
			if (now - ai.start > session_timeout * 1000L || ai.nochange * 60 > inactive_timeout) {
				toremove.add(entry.getKey());
			}
		}
		for (String ip_to_remove : toremove) {
			removeExpired(ip_to_remove, now);
		}
	}

	/**
	 * Deletes the IP from the ipset, ends its session, then drops the map entry; stopSession must
	 * run before the remove because it needs ActiveInfo.start. The entry is dropped even when
	 * ipset exits non-zero, while an exception leaves everything in place and returns -1.
	 */
	private int removeExpired(String ip, long now) {
		int rc = 0;
		final ActiveInfo ai = active_2.get(ip);
		try {
			final Process p = new ProcessBuilder("/sbin/ipset", "del", "ACCESS", ip).start();
			rc = p.waitFor();
			if (rc == 0 && ai != null)
				this.log.debug("checkAccessTable remove session with IP=" + ip + " (" + rc + "), length=" + (now - ai.start) / 1000);
			this.stopSession(ip, now);
			active_2.remove(ip);
			statisticService.removeActive(ip, StatisticService.active.CUSTOMER);
		} catch (IOException | InterruptedException e) {
			this.log.error("removeExpired IP=" + ip + " failed to call ipset", e);
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			rc = -1;
		}
		return rc;
	}
	
	/**
	 * Ends every tracked session and empties the map, then clears the whole ipset with one flush
	 * call; it returns how many IPs were processed, and a failed flush is ignored with rc left at
	 * 0.
	 */
	public int flushSessions() {
		if (this.active_2.size() == 0)
			return 0;
		long now = System.currentTimeMillis();
		int j=0, rc=0;
		String ip;
		for (Iterator<String> it = active_2.keySet().iterator(); it.hasNext(); ) {
			ip = it.next();
			stopSession(ip, now);
			active_2.remove(ip);
			statisticService.removeActive(ip, StatisticService.active.CUSTOMER);
			j++;
		}
		try {
			final Process p = new ProcessBuilder("/sbin/ipset", "flush", "ACCESS").start();
			rc = p.waitFor();
		} catch (IOException | InterruptedException e) {
		}
		log.debug("flushSessions remove " + j + " active sessions (" + rc + ")");
		return j;
	}
	/**
	 * The session is found by the id rebuilt from ActiveInfo.start and the customer by the
	 * session's MAC; the end time is recorded only when both are found.
	 */
	private void stopSession(String ip, long now) {
		final ActiveInfo ai = this.active_2.get(ip);
		if (ai == null)
			return;
		Session sess = this.sessionManager.find(getSessionId(ip, ai.start));
		if (sess != null) {
			Customer cust = this.customerManager.findByMac(sess.getMac());
			if (cust != null) {
				cust.setLastUseDate(now);
				sess.setEndTime(now);
				this.customerManager.update(cust);
				this.sessionManager.update(sess);
				this.log.debug("ACCT stop session " + sess.getId() + ", MAC=" + sess.getMac() + ", IP=" + sess.getIp());
			}
		}
	}

	@Override
	public int stopSession(AccessServer as, Session session) {
		return removeExpired(session.getIp(), System.currentTimeMillis());
	}

	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.vendor = AccessServer.Vendor.LINUX;
		cri.ip = Utils.getIpFromRequest(request);
		String server = request.getParameter("server");
		if (server != null && !"".equals(server))
			cri.server = server;
		else
			cri.server = "127.0.0.1";
		cri.site_id = request.getParameter("site-id");
		cri.dst = request.getParameter("dst");
		if (cri.dst == null)
			cri.dst = "";
		cri.server_identity = "localhost";
		cri.ap_identity = "";
		DhcpEntry e = getDhcpLease(cri.ip);
		if (e == null) {
			throw new ResponseException("Ошибка обработки запроса, такого абонента нет в DHCP таблице", true);
		} else {
			if (e.getT_activated() == 0) {
				log.debug("CP linux redirect: IP=" + e.getIp() + ", MAC=" + e.getMac() + ", ID='" + e.getClientId() + "', CUST="
						+ (e.getClientId() == null ? "new" : "known, phone=" + e.phone));
			}
		}
		cri.username = e.getMac();
		cri.client_identity = e.getClientId();
		return cri;
	}
	
	/**
	 * Values are returned in the reverse of the key set's iteration order.
	 */
	public List<ActiveInfo> getActiveCache() {
		final List<ActiveInfo> ret = new ArrayList<ActiveInfo>(active_2.size());
		final List<String> l = new ArrayList<>(active_2.keySet());
		for (int i = l.size()-1; i>=0; i--) {
			ret.add(active_2.get(l.get(i)));
		}
		return ret;
	}

	/**
	 * Serializable because instances live in a Hazelcast map; getTime gives whole seconds since
	 * the grant.
	 */
	static class ActiveInfo implements Serializable {

		private static final long serialVersionUID = 4418690503429839722L;
		long start;
		ActiveInfo(String ip, String mac, long now) {
			this.start = now;
			this.ip = ip;
			this.mac = mac;
		}
		long bytesIn = 0, bytesOut = 0;
		int nochange = 0;
		String ip, mac;
		
		public int getTime() {
			return (int)((System.currentTimeMillis()-start)/1000);
		}
	}
	/**
	 * SpringAware lets Hazelcast inject the service after the task is deserialized; the field is
	 * transient so the service itself is not serialized with the task.
	 */
	@SpringAware
	static class CheckAccessTask implements Runnable, Serializable {
		
		private static final long serialVersionUID = -2342666662431285247L;
		private transient LinuxCPService linuxCPService;
		 
		@Autowired
		public void setLinuxCPService(final LinuxCPService linuxCPService) {
			this.linuxCPService = linuxCPService;
		}
		@Override
		public void run() {
			linuxCPService.checkAccessTable();
		}
	};

	/*
	 * LoginService methods
	 */
	@Override
	public ResponseEntity<byte[]> login(final Customer customer, final ConnectionInfo ci, final String captivePortalPass) {

		// A refused grant returns null; otherwise the client gets a 302 redirect to its original
		// destination.
		if (!this.openAccess(customer, ci.getIp(), ci.getMac(), ci.getServer(), ci.getClientId()))
			return null;
		
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.add("Location", ci.getDst());
		return new ResponseEntity<byte[]>(null, responseHeaders, HttpStatus.FOUND);
	}

}
