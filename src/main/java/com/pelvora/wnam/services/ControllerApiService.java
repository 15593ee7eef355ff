/*
 * Authorizes captive-portal guests on wireless controllers through their HTTPS APIs and keeps
 * local Session records in step with what the controllers report. Callers enqueue
 * ControllerApiTask objects through submit into a Hazelcast queue. A worker thread started in init
 * takes them one at a time and calls authorize with the cached ResponseInfo for that controller;
 * on an "error" result it logs in again, caches a fresh token and cookie, retries once and records
 * a Session via addSession. A scheduled CheckSessionsTask runs checkSessions, which polls each
 * known controller site's client list, refreshes matched sessions and ends the rest.
 * responseInfoMap and controllerSites are cluster-wide maps shared by these paths and by
 * stopSession.
 */
package com.pelvora.wnam.services;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.config.Config;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.vendors.AuthHandler;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.cp.CpRequestItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class ControllerApiService implements SessionCloseable, LoginService, AuthHandler {

	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Cluster-wide queue of pending tasks, capped at 1000 entries by init; submit uses offer,
	 * which returns without waiting, so a task is dropped when the queue is full.
	 */
	private BlockingQueue<ControllerApiTask> queue;
	/**
	 * Cleared by stop so the worker loop ends; the interrupt that stop also sends is what wakes a
	 * thread blocked in queue.take().
	 */
	private boolean canWork = true;
	private Thread controllerApiServiceThread;
	/**
	 * Keyed by the controller's getIpOrRealIp(); holds vendor type, token and cookie from the last
	 * successful login and is read by authorize, checkSessions, stopSession and unauthorize.
	 */
	private Map<String, ResponseInfo> responseInfoMap;
	/**
	 * Maps a controller address (as.getIp() in addSession) to the controller site names seen in
	 * authorizations; checkSessions polls only these sites and ends only sessions whose server is
	 * a key here.
	 */
	private Map<String, Set<String>> controllerSites;
	@Autowired 
	private CustomerManager customerManager;
	@Autowired 
	private SessionManager sessionManager;
	@Autowired 
	private LicenseManager licenseManager;
	@Autowired 
	private SiteManager siteManager;
	@Autowired 
	private AccessServerManager accessServerManager;
	@Autowired 
	private WirelessAccessPointManager wapManager;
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
	 * Default session length in seconds, kept as text; processTask divides it by 60 to get
	 * minutes.
	 */
	private String controller_session_length;
	
	@PostConstruct
	public void init() {
		// Registered before getQueue creates the queue, so the 1000-task cap applies to the queue
		// obtained on the next line.
		config.addQueueConfig(new QueueConfig("controller_api_task_queue").setMaxSize(1000));
		queue = hazelcastInstance.getQueue("controller_api_task_queue");
		controller_session_length = environment.getProperty("controller_session_length", "86400");
		responseInfoMap = hazelcastInstance.getMap("controller_api_response_map");
		controllerSites = hazelcastInstance.getMap("controller_api_sites_map");
		// CheckSessionsTask only forwards to checkSessions; 60 is passed as both the initial delay
		// and the period.
		scheduledService.scheduleTask("controller_api_check_sessions_task", new CheckSessionsTask(), 60L, 60L);
		Runnable controllerApiServiceRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Tasks are handled strictly one after another in queue order. An ordinary
				// exception is logged at debug and the loop goes on, while an interrupt or a
				// shut-down Hazelcast instance ends the thread.
				while(canWork) {
					try {
						ControllerApiTask t = queue.take();
						processTask(t);
					} catch (InterruptedException | HazelcastInstanceNotActiveException e) {
						log.info("Task interrupted, exiting...");
						break;
					} catch (Exception e) {
						log.debug("Task processing exception " + e);
					}
				}
			}
		};
		controllerApiServiceThread = new Thread(controllerApiServiceRunnable,"ControllerApiService");
		controllerApiServiceThread.start();
		log.info("ControllerApiService started");
	}
	
	@PreDestroy
	public void stop() {
		canWork = false;
		// Interrupting unblocks queue.take(), whose InterruptedException breaks the loop; clearing
		// canWork alone would leave the thread waiting for a task.
		controllerApiServiceThread.interrupt();
	} 

	/**
	 * Only login tasks whose access server and site both exist lead to any controller call; other
	 * tasks are taken off the queue and dropped. The length sent to the controller is in minutes.
	 */
	private void processTask(ControllerApiTask t) {
		AccessServer as = accessServerManager.find(t.as);
		if(as == null) return;
		Site site = siteManager.find(t.site_id);
		if(t.isLogin && site != null) {
			LimitParams lp = siteManager.getLimitParams(site);
			int sess_len;
			// With no usable site limit the default "86400" gives 86400 / 60 = 1440 minutes; a
			// site limit of 120 with session_timeout 60 gives min(120, 60) = 60.
			if( lp == null || !lp.isCheckSessLength() || lp.getSessLength() == null )
				sess_len = Utils.parseInt(controller_session_length) / 60;
			else
				sess_len = lp.getSessLength();
			if(t.session_timeout > 0)
				sess_len = Math.min(sess_len, t.session_timeout);
			// A result of 0, for example from a site limit of 0, becomes 1440 minutes;
			// session_timeout cannot cause this since it only applies when positive.
			if(sess_len == 0) sess_len = 1440;
			String rc[] = authorize(t, sess_len, as);
			// Only the exact string "error" triggers a single re-login and retry; authorize
			// returns it when no credentials are cached or the call failed. Any other value of
			// rc[0] takes the else branch, which logs success and records a session.
			if("error".equals(rc[0])) {
				rc[0] = login(as, t.domain);
				if("ok".equals(rc[0])) {
					// Read back only so the debug line can show the token that login just cached.
					ResponseInfo info = responseInfoMap.get(as.getIpOrRealIp());
					log.debug(as.getType() + " logged to NAS IP=" + as.getIpOrRealIp() + " as " + as.getLogin() + ", token=" + (info != null ? info.getToken() : ""));
					rc = authorize(t, sess_len, as);
					if("ok".equals(rc[0])) {
						log.debug(as.getType() + " authorized MAC=" + t.mac + " IP=" + t.ip + " at NAS IP=" + as.getIpOrRealIp() + 
								", site " + t.ctrl_site +  " (ID=" + t.site_id + ")" + " for " + sess_len + " min.");
						// rc[1] is the detail from the status parser (for "UniFi" the _id of the
						// first data item) and becomes the Session id.
						addSession(t, rc[1], as);
					} else {
						log.debug(as.getType() + " error authorizing MAC=" + t.mac + ", reason='" + rc[0] + " - " + rc[1] + "'");
					}
				} else {
					log.debug(as.getType() + " error logging in to NAS IP=" + as.getIpOrRealIp());
				}
			} else {
				log.debug(as.getType() + " authorized MAC=" + t.mac + " IP=" + t.ip + " at NAS IP=" + as.getIpOrRealIp() + 
						", site " + t.ctrl_site +  " (ID=" + t.site_id + ")"  + " for " + sess_len + " min.");
				addSession(t, rc[1], as);
			}	
		}
	}
	
	/**
	 * Registers the task's controller site under the controller address so checkSessions will poll
	 * it, then stores a new Session started now for the customer found by MAC. The set is read,
	 * changed and put back because a Hazelcast map returns a copy, so changing it without put
	 * would not reach the map.
	 */
	private void addSession(ControllerApiTask t, String session_id, AccessServer as)
	{
		long now = System.currentTimeMillis();
		Customer cust = customerManager.findByMac(t.mac);
		String as_ip = as.getIp();
		Set<String> s = controllerSites.get(as_ip);
		if(s == null)
			s = new HashSet<String>();
		s.add(t.ctrl_site);
		controllerSites.put(as_ip, s);
		Session sess = new Session();
		sess.setId(session_id);
		sess.setIp(t.ip);
		sess.setStartTime(now);
		sess.setMac(t.mac);
		sess.setCustomerId(cust.getId());
		sess.updateSocnetFromCust(cust);
		sess.setSiteId(t.site_id);
		sess.setServer(as.getIp());
		// The AP fields are set only when the first token is longer than 18 characters and the
		// rest at least 2. Example: "AA:BB:CC:DD:EE:FF-2 Lobby" gives AP MAC "AA:BB:CC:DD:EE:FF"
		// (characters 0 to 16), channel 2 from character 18 and name "Lobby".
		String params[] = t.ap_mac.split("\\s+", 2);
		if(params.length == 2 && params[0].length() > 18 && params[1].length() > 1) {
			sess.setAp_mac(params[0].substring(0, 17).toUpperCase());
			sess.setAp_name(params[1]);
			sess.setAp_channel(Utils.parseInt(params[0].substring(18, 19)));
		}
		sessionManager.update(sess);
	}
	
	/**
	 * Posts credentials to one of three login endpoints and returns only the status code. Type
	 * "UniFi" uses port 8443 /api/login with a JSON body; a domain accepted by Utils.isData
	 * selects the isOmada path on the host and port from getRealIp(); anything else is a form post
	 * to port 8043 /login. Any exception leaves "error".
	 */
	private String login(AccessServer as, String domain) {
		String rc[] = new String[2];
		rc[0] = "error";
		try {
			boolean isUnifi = as.getType().equals("UniFi");
			boolean isOmada = false;
			URI loginUri;
			String as_ip = as.getIpOrRealIp();
			if(isUnifi)
				loginUri = new URIBuilder().setScheme("https").setHost(as.getIpOrRealIp()).setPort(8443).setPath("/api/login").build();
			else if (Utils.isData(domain)) {
				isOmada = true;
				// getRealIp() must be "host:port": "gw:8088" gives host "gw" and port 8088.
				// Without a colon indexOf gives -1, substring throws, and the outer catch returns
				// "error".
				int colon = as.getRealIp().indexOf(':');
				String ip = as.getRealIp().substring(0, colon);
				int port = Utils.parseInt(as.getRealIp().substring(colon+1));
				loginUri = new URIBuilder().setScheme("https").setHost(ip).setPort(port).setPath("/api/v2/hotspot/login").build();
			}
			else
				loginUri = new URIBuilder().setScheme("https").setHost(as.getIpOrRealIp()).setPort(8043).setPath("/login").build();
			// A fresh context per login; the session cookie is taken from the Set-Cookie header
			// below rather than from this context.
			final HttpClientContext context = HttpClientContext.create();
			HttpPost loginPost = new HttpPost(loginUri);
			if(isUnifi) {
				loginPost.setEntity(new StringEntity("{\"username\":\"" + as.getLogin() + "\", \"password\":\"" + as.getPassword() + "\"}"));
			}
			else if(isOmada) {
				String up = "{\"name\":\"" + as.getLogin() + "\", \"password\":\"" + as.getPassword() + "\"}";
				log.debug("up: name={}", as.getLogin());
				loginPost.setEntity(new StringEntity(up));
				loginPost.setHeader("Content-Type", "application/json");
			}
			else {
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		        nvps.add(new BasicNameValuePair("name", as.getLogin()));
		        nvps.add(new BasicNameValuePair("password", as.getPassword()));
				loginPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));
			}
			log.debug("login isOmada: {} uri: {} post: {}", isOmada, loginUri, loginPost.getEntity());
			// Declared outside the try so the finally block can build the cached cookie from it.
			Header h = null;
			try (final CloseableHttpClient httpclient = Utils.createCloseableHttpClient();
				 final CloseableHttpResponse responseLogin = httpclient.execute(loginPost, context);)
			{		
				HttpEntity entity = responseLogin.getEntity();
				// Each endpoint reports status in its own JSON shape, so the parser is chosen by
				// the same flags that chose the URI.
				if(isUnifi)
					rc = unifi_error_code(entity);
				else if(isOmada)
					rc = tplink_omada_error_code(entity);
				else
					rc = tplink_error_code(entity);
				h = responseLogin.getFirstHeader("Set-Cookie");
			}
			finally {
				// Credentials are cached only on "ok". rc[1] is stored as the token; the cookie
				// comes from the first Set-Cookie header, parsed by unifi_cookie for "UniFi" and
				// tplink_cookie for both other paths, or is null when there is no such header.
				if("ok".equals(rc[0]))
					responseInfoMap.put(as_ip, new ResponseInfo(as.getType(), rc[1], h != null ? (isUnifi ? unifi_cookie(h) : tplink_cookie(h)) : null));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return rc[0];
	}
	
	/**
	 * Returns the value of the first cookie in the header only when it is named TPEAP_SESSIONID;
	 * otherwise returns the fixed string "junk_cookie", which login caches like any other cookie
	 * value.
	 */
	private String tplink_cookie(Header h) {
		String s = h.getValue();
		List<HttpCookie> cl = HttpCookie.parse(s);
		if(cl.size() > 0) {
			HttpCookie c = cl.get(0);
			if("TPEAP_SESSIONID".equals(c.getName()))
				return c.getValue();
		}
		return "junk_cookie";
	}
	
	/**
	 * Same rule as tplink_cookie but for a first cookie named unifises; any other name yields
	 * "junk_cookie".
	 */
	private String unifi_cookie(Header h) {
		String s = h.getValue();
		List<HttpCookie> cl = HttpCookie.parse(s);
		if(cl.size() > 0) {
			HttpCookie c = cl.get(0);
			if("unifises".equals(c.getName()))
				return c.getValue();
		}
		return "junk_cookie";
	}
	
	/**
	 * Returns {code, detail}; code is "error" with null detail when no credentials are cached for
	 * the controller, which makes processTask log in first. "UniFi" posts an authorize-guest
	 * command to the site's stamgr endpoint with the cached cookie; other types post to an
	 * external-portal auth URL carrying the cached token as a query parameter and the cookie as
	 * TPEAP_SESSIONID. Exceptions are caught and leave "error".
	 */
	private String[] authorize(ControllerApiTask t, int sess_len, AccessServer as) {
		String ret[] = new String[2];
		ret[0] = "error";
		ResponseInfo responseInfo = responseInfoMap.get(as.getIpOrRealIp());
		log.debug("authorize: httpclient={}, ap='{}'", responseInfo, t.ap_mac);
		if(responseInfo == null)
			return ret;
		try {
			if(as.getType().equals("UniFi")) {
				URI authUri = new URIBuilder().setScheme("https").setHost(as.getIpOrRealIp()).setPort(8443).setPath("/api/s/" + t.ctrl_site + "/cmd/stamgr").build();
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				// LinkedHashMap keeps the JSON keys in insertion order, so the form field json
				// reads {"cmd":"authorize-guest","mac":...,"ap_mac":...,"minutes":"60"}; ap_mac is
				// the whole task value in lower case.
				Map<String, String> cmd = new LinkedHashMap<>();
				cmd.put("cmd", "authorize-guest");
				cmd.put("mac", t.mac.toLowerCase());
				cmd.put("ap_mac", t.ap_mac.toLowerCase());
				cmd.put("minutes", sess_len + "");
				nvps.add(new BasicNameValuePair("json", new ObjectMapper().writeValueAsString(cmd)));
				HttpPost authorizationPost = new HttpPost(authUri);
				authorizationPost.setHeader("Cookie", "unifises=" + responseInfo.getCookie());
				authorizationPost.setEntity(new UrlEncodedFormEntity(nvps));
				try ( final CloseableHttpClient httpclient = Utils.createCloseableHttpClient();
					  final CloseableHttpResponse responseAuth = httpclient.execute(authorizationPost))
				{
					final HttpEntity entity = responseAuth.getEntity();
					ret = unifi_error_code(entity);	
				}
			} else {
				String authUrl;
				boolean isOmada = false;
				if (Utils.isData(t.domain)) {
					isOmada = true;
					int colon = as.getRealIp().indexOf(':');
					String ip = as.getRealIp().substring(0, colon);
					int port = Utils.parseInt(as.getRealIp().substring(colon+1));
					authUrl = "https://" + ip + ":" + port + "/api/v2/hotspot/extPortal/auth?token=" + responseInfo.getToken();
				}
				else
					authUrl = "https://" + as.getIpOrRealIp() + ":8043/extportal/" + t.ctrl_site + "/auth?token=" + responseInfo.getToken();
				log.debug("tpLink iOmada {} url is {}", isOmada, authUrl);
				HttpPost authorizationPost = new HttpPost(authUrl);
				authorizationPost.setHeader("Cookie", "TPEAP_SESSIONID=" + responseInfo.getCookie());
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				if(isOmada) {
					// Domain is expected as "radioId rest", and only the first token is sent. With
					// a single token the method returns "error" with that token as detail without
					// contacting the controller, so processTask logs in and gets the same result
					// on retry.
					String params[] = t.domain.split("\\s+", 2);
					if(params.length != 2) {
						ret[1] = params[0];
						return ret;
					}
					Map<String, String> jparams = new HashMap<>();
					jparams.put("clientMac", t.mac.replace(':', '-').toUpperCase());
					jparams.put("apMac", t.ap_mac);
					jparams.put("ssidName", t.ssid);
					jparams.put("radioId", params[0]);
					jparams.put("t", (System.currentTimeMillis()/1000) + "");
					// Time is sent in seconds while sess_len is in minutes: 60 minutes gives
					// "3600"; "t" is the current Unix time in seconds.
					jparams.put("time", sess_len * 60 + "");
					String json = new ObjectMapper().writeValueAsString(jparams);
					log.debug("tpLink iOmada json {} ", json);
					StringEntity requestEntity = new StringEntity(
					        json,
					        ContentType.APPLICATION_JSON);
					authorizationPost.setEntity(requestEntity);
					authorizationPost.setHeader("Content-Type", "application/json");
				} else {
					// ap_mac needs a first token of at least 19 characters and a non-empty rest.
					// Example: "AA:BB:CC:DD:EE:FF-1 Guest" gives ap "AA-BB-CC-DD-EE-FF", rid "1"
					// and ssid "Guest"; the character at index 17 is not checked.
					String params[] = t.ap_mac.split("\\s+", 2);
					if(params.length != 2 || params[0].length() < 19 || params[1].length() < 1) {
						ret[1] = params[0];
						return ret;
					}
					
			        // Client MAC in upper case with dashes: aa:bb:cc:dd:ee:ff becomes
			        // AA-BB-CC-DD-EE-FF.
			        nvps.add(new BasicNameValuePair("cid", t.mac.replace(':', '-').toUpperCase()));
			        nvps.add(new BasicNameValuePair("ap", params[0].substring(0, 17).replace(':', '-').toUpperCase()));
			        nvps.add(new BasicNameValuePair("ssid", params[1]));
			        nvps.add(new BasicNameValuePair("t", (System.currentTimeMillis()/1000) + ""));
			        nvps.add(new BasicNameValuePair("time", sess_len*60 + ""));
			        nvps.add(new BasicNameValuePair("rid", params[0].substring(18, 19)));
			        nvps.add(new BasicNameValuePair("site", t.ctrl_site));
					authorizationPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));
				}
				try (final CloseableHttpClient httpclient = Utils.createCloseableHttpClient();
						final CloseableHttpResponse responseAuth = httpclient.execute(authorizationPost))
				{
					final HttpEntity entity = responseAuth.getEntity();
					// Reads the whole reply into result for the debug log before the status parser
					// is called on the same entity.
					BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
					StringBuilder sb = new StringBuilder();
					String line;
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					String result = new String(sb.toString());
					log.debug("authorize result string: {}", result);
					if(isOmada)
						ret = tplink_omada_error_code(entity);	
					else
						ret = tplink_error_code(entity);	
					EntityUtils.consume(entity);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			log.debug("authorize Exception: " + x.getMessage());
		}
		log.debug("authorize: ret='" + ret[0] + " - " + ret[1] + "'");
		return ret;
	}
	
	/**
	 * Expects {meta:{rc,msg}, data:[...]}. The code is meta.rc, such as "ok"; the detail is
	 * data[0]._id when data is a non-empty array, else meta.msg. A reply without meta gives
	 * "error" with the raw JSON as detail. Read and parse errors propagate as IOException to the
	 * caller's catch.
	 */
	private String[] unifi_error_code(HttpEntity entity) throws IllegalStateException, IOException {
		String[] ret = new String[2];
		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
		ObjectMapper mapper = new ObjectMapper();
		final JsonNode root = mapper.readValue(br, JsonNode.class);
		br.close();
		final JsonNode meta = root.get("meta");
		if(meta == null || root.isNull()) {
			ret[0] = "error";
			ret[1] = root.toString();
		} else {
			ret[0] = meta.get("rc").asText();
			final JsonNode data = root.get("data");
			if(data.isArray() && data.has(0)) {
				final JsonNode item = data.get(0);
				if(item != null && !item.isNull())
					ret[1] = item.get("_id").asText();
			}
			else if (meta.get("msg") != null) {
				ret[1] = meta.get("msg").asText();
			}	
		}	
		EntityUtils.consume(entity);
		return ret;
	}
	
	/**
	 * Expects {success, value}: success true maps to "ok", anything else to "error"; the detail is
	 * value as text, or the whole JSON when value is JSON null. Any exception, including a missing
	 * field, is caught and returned as "error" with its message.
	 */
	private String[] tplink_error_code(HttpEntity entity) throws IllegalStateException {
		String[] ret = new String[2];
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			ObjectMapper mapper = new ObjectMapper();
			final JsonNode root = mapper.readValue(br, JsonNode.class);	
			log.debug("tplink_error_code: {}", root.toString());
			br.close();
			if(root.get("success").asBoolean())
				ret[0] = "ok";
			else
				ret[0] = "error";
			if(!root.get("value").isNull())
				ret[1] = root.get("value").asText();
			else
				ret[1] = root.toString();
			EntityUtils.consume(entity);
		} catch (Exception x) {
			ret[0] = "error";
			ret[1] = x.getMessage();
		}
		log.debug("tplink_error_code: ret={}, {}", ret[0], ret[1]);
		return ret;
	}

	/**
	 * Expects {errorCode, result:{token}}. errorCode 0 gives "ok" with result.token as detail, or
	 * a null detail if result is JSON null. A non-zero errorCode leaves both entries null; a
	 * JSON-null errorCode gives "error" with the raw JSON, and any exception gives "error" with
	 * its message.
	 */
	private String[] tplink_omada_error_code(HttpEntity entity) throws IllegalStateException {
		String[] ret = new String[2];
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
			ObjectMapper mapper = new ObjectMapper();
			final JsonNode root = mapper.readValue(br, JsonNode.class);	
			log.debug("tplink_omada_error_code: {}", root.toString());
			br.close();
			if(!root.get("errorCode").isNull()) {
				int ec = root.get("errorCode").asInt();
				if(ec == 0) {
					ret[0] = "ok";
					if(!root.get("result").isNull()) {
						JsonNode result = root.get("result");
						ret[1] = result.get("token").asText();
					}
				}
			}
			else
			{
				ret[0] = "error";
				ret[1] = root.toString();
			}
			EntityUtils.consume(entity);
		} catch (Exception x) {
			ret[0] = "error";
			ret[1] = x.getMessage();
		}
		log.debug("tplink_omada_error_code: ret={}, {}", ret[0], ret[1]);
		return ret;
	}

	
	/**
	 * Does nothing while scheduledService denies tasks or no controller is logged in. For each
	 * cached controller and each of its known sites it fetches the client list, refreshes the
	 * matching Session and customer, and collects the session in matched. Afterwards every active
	 * session whose server is a controllerSites key but was not matched gets an end time, so
	 * sessions of a site whose poll failed or was skipped are ended too.
	 */
	private void checkSessions() {
		if (scheduledService.isDenyRunTasks()) return;
		if(!responseInfoMap.isEmpty()) {
			Set<Session> matched = new HashSet<Session>();
			for(Map.Entry<String, ResponseInfo> entry : responseInfoMap.entrySet()) {
				ResponseInfo res = entry.getValue();
				if(res == null) continue;
				String asIp = entry.getKey();
				Set<String> sites = controllerSites.get(asIp);
				if(sites == null) continue;
				String cv = res.getVendor();
				if(cv == null) continue;
				// Named unifi_site but used for both types; the non-"UniFi" URL has no site in it,
				// so the same client list is fetched once per known site.
				for (String unifi_site : sites) {
					final long now = System.currentTimeMillis();
					try {
						boolean isUnifi = cv.equals("UniFi");
						List <NameValuePair> nvps = new ArrayList <NameValuePair>();
						URI staUri;
						if(isUnifi) {
							// stat/sta on port 8443 with an empty JSON filter returns the site's
							// connected stations.
							staUri = new URIBuilder().setScheme("https").setHost(asIp).setPort(8443).setPath("/api/s/" + unifi_site + "/stat/sta").build();
							nvps.add(new BasicNameValuePair("json", "{}"));
						}
						else {
							// One page of up to 10000 active clients, guests or not, on port 8043.
							staUri = new URIBuilder().setScheme("https").setHost(asIp).setPort(8043).setPath("/monitor/allActiveClients").build();
							nvps.add(new BasicNameValuePair("sortOrder", "asc"));
							nvps.add(new BasicNameValuePair("currentPage", "1"));
							nvps.add(new BasicNameValuePair("currentPageSize", "10000"));
							nvps.add(new BasicNameValuePair("filters[isGuest]", "all"));
						}
						HttpPost staPost = new HttpPost(staUri);
						if(isUnifi)
							staPost.setHeader("Cookie", "unifises=" + res.getCookie());
						else
							staPost.setHeader("Cookie", "TPEAP_SESSIONID=" + res.getCookie());
						staPost.setEntity(new UrlEncodedFormEntity(nvps));
						CloseableHttpResponse responseSta;
						CloseableHttpClient httpClient = null;
						try {
							// 120 is passed to the client factory for this poll only; the other
							// calls use the factory's default.
							httpClient = Utils.createCloseableHttpClient(120);
							responseSta = httpClient.execute(staPost);
						} catch (Exception x) {
							x.printStackTrace();
							if(httpClient != null)
								httpClient.close();
							continue;
						}
						try {
							HttpEntity entity = responseSta.getEntity();
							BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
							ObjectMapper mapper = new ObjectMapper();
							JsonNode root;
							try {
								root = mapper.readValue(rd, JsonNode.class);
							} catch (JsonParseException | JsonMappingException e) {
								// An unparsable reply skips the site; the enclosing finally still
								// closes the response and the client.
								continue;
							}
							rd.close();
							if(isUnifi) {
								JsonNode meta = root.get("meta");
								// Only a meta.rc of "ok" lets a "UniFi" reply through; the empty
								// block is the accepting path and every other case skips the site.
								if(meta != null && !meta.isNull() && "ok".equals(meta.get("rc").asText())) {
								}
								else
									continue;
							}
							else {
								// A reply with totalRows of 0 or less is skipped before data is
								// read.
								int rows = root.get("totalRows").asInt();
								if(rows <= 0)
									continue;
							}
							JsonNode data = root.get("data");
							if(data !=null && data.isArray()) {
								for(int i = 0; i < data.size(); ++i) {
									JsonNode item = data.get(i);
									GuestInfo gi;
									if(isUnifi) {
										gi = parseUnifiGuestData(item);
									} else {
										gi = parseTplinkGuestData(item);
									}
									log.debug("GuestInfo: " + gi.toString());
									// Only clients with all four key fields non-null are used. For
									// non-"UniFi" replies session_id is "", so matching relies on
									// find("") or, when that returns null, on the active session
									// for the upper-cased MAC.
									if(gi.ap_mac != null && gi.ssid != null && gi.session_id != null && gi.mac != null) {
										Session sess = sessionManager.find(gi.session_id);
										if(sess == null)
											sess = sessionManager.findActiveByMac(gi.mac.toUpperCase());
										// The MAC comparison keeps a session found by id from
										// being updated with another client's data.
										if(sess != null && gi.mac.toUpperCase().equals(sess.getMac())) {
											// With a positive over-limit figure for this AP and a
											// valid license, an enabled "ap" count between 1 and
											// overLimit flags the license and leaves the client
											// out of matched, so its session can be ended below; a
											// higher count clears the flag. Example: 10 enabled
											// with overLimit 12 denies; with overLimit 5 clears.
											long overLimit = wapManager.getOverLimit(gi.ap_mac);
											if(overLimit > 0 && licenseManager.isValid()) {
												if(licenseManager.numEnabled("ap") > 0 && licenseManager.numEnabled("ap") <= overLimit) {
													log.error("Licensing error: number of allowed access points is reached, deny access");
													licenseManager.setOverlimit(OverlimitLicense.ACCESS_POINTS);
													continue;
												}
												else if(licenseManager.numEnabled("ap") > 0 && licenseManager.numEnabled("ap") > overLimit)
													licenseManager.removeOverlimit(OverlimitLicense.ACCESS_POINTS);
											}
											matched.add(sess);
											if(gi.hostname != null) {
												// Only the part before the first dot is kept:
												// "laptop.lan" becomes "laptop", stored as the
												// customer's client id together with the poll time.
												final int dot = gi.hostname.indexOf(".");
												if(dot != -1)
													gi.hostname = gi.hostname.substring(0, dot);
												Customer cust = customerManager.find(sess.getCustomerId());
												if(cust != null) {
													cust.setClientId(gi.hostname);
													cust.setLastUseDate(now);
													customerManager.update(cust);
												}
											}
											sess.setAp_mac(gi.ap_mac.toUpperCase());
											wapManager.updateActive(gi.ap_mac, gi.mac.toUpperCase(), asIp, "", sess.getSiteId());
											if(isUnifi)
												sess.setAp_name("(Unifi AP) " + gi.ssid);
											else
												sess.setAp_name("(TP-Link AP) " + gi.ssid);
												
											// rx_bytes holds what the client uploaded (the
											// non-"UniFi" parser maps "upload" there) and is
											// stored as the session's sent count; tx_bytes is
											// stored as received.
											sess.setSent(gi.rx_bytes);
											sess.setReceived(gi.tx_bytes);
											sess.setAp_channel(gi.channel);
											sess.incAcct_count();
											sess.setLastTime(now);
											sessionManager.update(sess);
										}
									}
								}
							}
							EntityUtils.consume(entity);
						} catch (IOException e) {
							e.printStackTrace();
							log.error(e.toString());
						} finally {
							responseSta.close();
							httpClient.close();
						}
					} catch (IOException | URISyntaxException e) {
						log.error(e.toString());
					}
				}
			}
			// Ending sessions relies on matched being complete for this round; a session is left
			// alone when its server is not a controllerSites key.
			int to_flush = 0;
			for (Session sess : sessionManager.findActive()) {
				if(!controllerSites.containsKey(sess.getServer())) continue;
				if(matched.contains(sess)) continue;
				sess.setEndTime(System.currentTimeMillis());
				sessionManager.update(sess);
				++to_flush;
			}
			if(to_flush + matched.size() > 0)
				log.debug("checkSessions: updated " + matched.size() + ", flushed " + to_flush);
		}
	}
	
	/**
	 * Missing hostname or guest_id makes j.get return null and the exception is swallowed. Since
	 * hostname is read first, a missing hostname also skips guest_id, leaving session_id null, and
	 * checkSessions then ignores the client. Every other field must be present.
	 */
	private GuestInfo parseUnifiGuestData(JsonNode j) {
		GuestInfo gi = new GuestInfo();
		gi.ap_mac = j.get("ap_mac").asText();
		gi.ssid = j.get("essid").asText();
		String jhostname = null;
		try {
			jhostname = j.get("hostname").asText();
			gi.session_id = j.get("guest_id").asText();
		} catch (Exception e) { 
		}
		gi.hostname = jhostname;
		gi.mac = j.get("mac").asText();
		gi.rx_bytes = j.get("rx_bytes").asLong();
		gi.tx_bytes = j.get("tx_bytes").asLong();
		gi.channel = j.get("channel").asInt();
		return gi;
	}
	
	/**
	 * session_id is "" rather than null so the client passes the null check in checkSessions; only
	 * a missing name is tolerated, and download and upload map to tx_bytes and rx_bytes.
	 */
	private GuestInfo parseTplinkGuestData(JsonNode j) {
		GuestInfo gi = new GuestInfo();
		gi.ap_mac = j.get("apMac").asText();
		gi.ssid = j.get("ssid").asText();
		gi.session_id = "";
		String jhostname = null;
		try {
			jhostname = j.get("name").asText();
		} catch (Exception e) { 
		}
		gi.hostname = jhostname;
		gi.mac = Utils.macAddressNormalize(j.get("mac").asText());
		gi.tx_bytes = j.get("download").asLong();
		gi.rx_bytes = j.get("upload").asLong();
		gi.channel = j.get("radioId").asInt();
		gi.ip = j.get("ip").asText();
		return gi;
	}
	
	/**
	 * Serializable because it travels through the Hazelcast queue; set by submit and read by
	 * processTask and addSession. domain and ssid are filled only by the ConnectionInfo overload,
	 * and session_timeout caps the length in minutes when positive.
	 */
	static class ControllerApiTask implements Serializable {
		private static final long serialVersionUID = 3947690759716527316L;
		String ap_mac;
		boolean isLogin;
		String mac;
		String ip;
		String ctrl_site;
		/**
		 * Access server id, resolved by accessServerManager.find in processTask; an unknown id
		 * drops the task.
		 */
		String as;
		String site_id;
		String domain;
		String ssid;
		int session_timeout;
	}
	
	/**
	 * One client's data from a single controller poll, filled by the two parse methods and
	 * consumed in checkSessions.
	 */
	static class GuestInfo {
		String mac;
		String ap_mac;
		String ssid;
		String session_id;
		String hostname;
		long rx_bytes;
		long tx_bytes;
		int channel;
		String ip;

		@Override
		public String toString() {
			return "mac=" + mac +
					", ip=" + ip +
					", ap_mac=" + ap_mac +
					", ssid='" + ssid + '\'' +
					", session_id=" + session_id +
					", hostname='" + hostname + '\'' +
					", rx=" + rx_bytes +
					", tx=" + tx_bytes +
					", channel=" + channel;
		}
	}
	
	/**
	 * Immutable login result cached per controller in a Hazelcast map, hence Serializable; vendor
	 * tells checkSessions which API and cookie name to use.
	 */
	public static class ResponseInfo implements Serializable {
		private static final long serialVersionUID = -744824470225869225L;
		private final String vendor;
		private final String token;
		private final String cookie;
		
		ResponseInfo(String vendor, String token, String cookie) {
			this.vendor = vendor;
			this.token = token;
			this.cookie = cookie;
		}
		
		public String getVendor() {
			return vendor;
		}

		public String getToken() {
			return token;
		}

		public String getCookie() {
			return cookie;
		}

		@Override
		public String toString() {
			return "ResponseInfo [vendor=" + vendor + ", token=" + token + ", cookie=" + cookie + "]";
		}
	}

	@SpringAware
	private static class CheckSessionsTask implements Runnable, Serializable {
		private static final long serialVersionUID = 8458788361712587737L;

		private transient ControllerApiService controllerApiService;

		@Autowired
		public void setControllerApiService(ControllerApiService controllerApiService) {
			this.controllerApiService = controllerApiService;
		}

		@Override
		public void run() {
			controllerApiService.checkSessions();
		}
	}

	/**
	 * With a session, unauthorizes that MAC on the site's getAccess_server_ext() controller site
	 * and ends the session only on success (result 1). With null, for every known site of the
	 * controller it unauthorizes each active session whose server equals the controller address,
	 * summing the successes. Returns 0 when no credentials are cached.
	 */
	@Override
	public int stopSession(AccessServer as, Session sess) {
		int j = 0;
		ResponseInfo cli = responseInfoMap.get(as.getIpOrRealIp());
		if(cli != null) {
			if(sess != null) {
				Site site = siteManager.find(sess.getSiteId());
				String server_address = null;
				if(site != null)
					server_address = site.getAccess_server_ext();
				j = unauthorize(as.getIpOrRealIp(), server_address, sess.getMac());
				log.debug("manual flush session ID=" + sess.getId() + ", IP=" + sess.getIp() + " at NAS IP=" + as.getIpOrRealIp() + ", ControllerSite=" + server_address + ", result: " + j);
				if(j == 1) {
					sess.setEndTime(System.currentTimeMillis());
					sessionManager.update(sess);
				}
			}
			else {
				Set<String> sites = controllerSites.get(as.getIpOrRealIp());
				if(sites != null)
				for (String server_address : sites) {
					int count = 0;
					for (Session sess2 : sessionManager.findActive()) {
						if(sess2.getServer().equals(as.getIpOrRealIp())) {
							count = unauthorize(as.getIpOrRealIp(), server_address, sess2.getMac());
							if(count == 1) {
								sess2.setEndTime(System.currentTimeMillis());
								sessionManager.update(sess2);
							}
							j += count;
						}
					}
					log.debug("manual flush all sessions at NAS IP=" + as.getIpOrRealIp() + ", ControllerSite=" + server_address + ", result: " + count);
				}
			}
		}
		return j;
	}

	@Override
	public int flushSessions(AccessServer as) {
		// Passing null makes stopSession act on all active sessions of this controller across its
		// known sites.
		int j = stopSession(as, null);
		log.debug("manual flush all sessions at NAS IP=" + as.getIpOrRealIp() + ", flushed: " + j);
		return j;
	}
	
	/**
	 * Uses the stamgr endpoint on port 8443 with the unifises cookie for every call; an empty or
	 * null site name becomes "default". Returns 1 when the reply code is "ok" and 0 otherwise,
	 * including on any exception.
	 */
	private int unauthorize(String ip, String server_address, String mac) {
		int j = 0;
		try {
			if(server_address == null || server_address.length() == 0)
				server_address = "default";
			AccessServer as = accessServerManager.findByIp(ip);
			final ResponseInfo responseInfo = responseInfoMap.get(as.getIpOrRealIp());
			URI unauthUri = new URIBuilder().setScheme("https").setHost(ip).setPort(8443).setPath("/api/s/" + server_address + "/cmd/stamgr").build();
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("json", "{\"cmd\":\"unauthorize-guest\",\"mac\":\"" + mac.toLowerCase() + "\"}"));
			HttpPost unauthorizationPost = new HttpPost(unauthUri);
			unauthorizationPost.setHeader("Cookie", "unifises=" + responseInfo.getCookie());
			unauthorizationPost.setEntity(new UrlEncodedFormEntity(nvps));
			try ( final CloseableHttpClient httpclient = Utils.createCloseableHttpClient();
				  final CloseableHttpResponse responseUnauth = httpclient.execute(unauthorizationPost))
			{
				final HttpEntity entity = responseUnauth.getEntity();
				final String[] ret = unifi_error_code(entity);
				if("ok".equals(ret[0]))
					j = 1;
				else
					log.debug("unauthorize failed: " + ret[0]);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return j;
	}
	
	/**
	 * Copies every connection field, including domain and ssid, into a task and enqueues it; the
	 * caller does not wait for the controller.
	 */
	public void submit(boolean b, ConnectionInfo ci, AccessServer as, String string, int session_timeout) {
		ControllerApiTask t = new ControllerApiTask();
		t.isLogin = b;
		t.mac = ci.getMac();
		t.ctrl_site = ci.getServer();
		t.as = as.getId();
		t.site_id = ci.getSite();
		t.ip = ci.getIp();
		t.ap_mac = ci.getApMac();
		t.domain = ci.getDomain();
		t.ssid = ci.getSsid();
		t.session_timeout = session_timeout;
		queue.offer(t);
	}
	
	/**
	 * Leaves domain and ssid null, so this overload's tasks carry no radio or SSID data for the
	 * domain-based path.
	 */
	public void submit(boolean isLogin, String mac, String ip, String ctrl_site, AccessServer as, String wnam_site_id, String ap_mac, int session_timeout) {
		ControllerApiTask t = new ControllerApiTask();
		t.isLogin = isLogin;
		t.mac = mac;
		t.ctrl_site = ctrl_site;
		t.as = as.getId();
		t.site_id = wnam_site_id;
		t.ip = ip;
		t.ap_mac = ap_mac;
		t.session_timeout = session_timeout;
		queue.offer(t);
	}	
	
	/**
	 * Queues the authorization and returns at once without its result: SUCCESS_LOGIN_AT_NAS when
	 * the connection has a countdown form, otherwise a small HTML page that refreshes to the
	 * original destination after 2 seconds.
	 */
	private ResponseEntity<byte[]> loginCi(ConnectionInfo ci, AccessServer as, int session_timeout) {
		log.debug("backToUnifiCi mac=" + ci.getMac() + ", server_address=" + ci.getServer() + ", site_id=" + ci.getSite() 
					+ ", as=" + as.getPlace() + " (" + as.getIpOrRealIp() + "), ap_mac=" + ci.getApMac());
		submit(true, ci.getMac(), ci.getIp(), ci.getServer(), as, ci.getSite(), ci.getApMac(), session_timeout);
		String finalform = ci.getFormCountdown();
		if(finalform != null && !"".equals(finalform)) {
			return SUCCESS_LOGIN_AT_NAS;
		}
		else {
			// dst comes from the request and is placed inside a meta attribute, so it is
			// HTML-escaped; String.valueOf turns a null dst into "null".
			String response = "<html><title>WNAM Hotspot login redirect</title><head><meta http-equiv='pragma' content='no-cache'>" +
					"<link href='/css/sms.css' rel='stylesheet'>" +
					"<meta http-equiv='refresh' content=\"2;URL='" + HtmlUtils.htmlEscape(String.valueOf(ci.getDst())) + "'\">" +
					"</head>" +
					"<body style='background-color: #eee;'>" +
					"<div><img style='position: absolute; width: 100px; height: 100px; left: 50%; top: 50%; margin-left: -50px; margin-top: -50px;' src='/images/large-circle-preloader2.gif'/></div>" +
					"</body></html>";
			// Content length is the UTF-8 byte count, which differs from the character count for
			// non-ASCII text.
			final byte[] data = response.getBytes(StandardCharsets.UTF_8);
			final HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.setContentType(new MediaType("text", "html"));
			responseHeaders.setContentLength(data.length);
			return new ResponseEntity<byte[]>(data, responseHeaders, HttpStatus.OK);		
		}
	}

	/**
	 * Resolves the site and then its access server, throwing ResponseException when either is
	 * missing or the server type is not "UniFi". Auth params come from getAm() when present, else
	 * from the site, and their SMS validity feeds getMaximumSessionTime to get the session_timeout
	 * cap.
	 */
	@Override
	public ResponseEntity<byte[]> login(Customer customer, ConnectionInfo ci, String captivePortalPass) throws ResponseException {
		Site site = siteManager.find(ci.getSite());
		if (site == null)
			throw new ResponseException("Площадка для " + ci.getServerVendor().name() + " не найдена", false);
		AccessServer as = accessServerManager.find(site.getAccess_server());
		if( as == null )
			throw new ResponseException("Сервер доступа не задан для площадки", false);
		AuthParams ap;
		if( ci.getAm() != null )
			ap = ci.getAm().getAp();
		else
			ap = siteManager.getAuthParams(site);
		if(as.getType().equals("UniFi")) {
			return loginCi(ci, as, customer.getMaximumSessionTime(0, Utils.parseInt(ap.getSmsValidity())));
		}
		else {
			throw new ResponseException("Сервер доступа для площадки - не контроллер " + ci.getServerVendor().name(), false);
		}
	}

	/**
	 * Builds a CpRequestItem from the portal's query parameters: the normalized, upper-cased mac
	 * becomes username, ssid fills both server_identity and ssid, site-id becomes the controller
	 * site and apmac the AP identity. dst falls back to the Referer header; an all-zero MAC or a
	 * missing apmac or site-id throws ResponseException.
	 */
	@Override
	public CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException {
		CpRequestItem cri = new CpRequestItem();
		cri.username = Utils.macAddressNormalize(request.getParameter("mac")).toUpperCase();
		cri.vendor = AccessServer.Vendor.UNIFI;
		cri.ip = Utils.getIpFromRequest(request);
		cri.dst = request.getParameter("dst");
		if(cri.dst == null) {
			String ref = request.getHeader("Referer");
			if(ref != null)
				cri.dst = ref;
		}
		cri.ap_identity = request.getParameter("apmac");
		cri.server_identity = request.getParameter("ssid");
		cri.ssid = request.getParameter("ssid");
		cri.server = request.getParameter("site-id");
		if("00:00:00:00:00:00".equals(cri.username) || cri.ap_identity == null || cri.server == null) {
			throw new ResponseException("Некорректная попытка доступа", true);
		}
		log.debug("CP unifi clicked: username=" + cri.username + ", ip=" + cri.ip + ", dst='" + cri.dst + "', ssid=" + cri.server_identity + ", server='" + cri.server + "', ap_mac=" + cri.ap_identity);
		return cri;
	}
}
