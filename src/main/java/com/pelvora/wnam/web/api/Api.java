/*
 * Exposes an HTTP JSON API under /api for outside systems to read and change customers, sessions,
 * sites, access servers, web interface users and vouchers, to record payments, and to report
 * statistics and traffic. Most endpoints first call validateSign, which counts the call and then
 * compares the sign parameter with a signature over the request data plus a key. The statistic,
 * check and customer_pay endpoints skip signing and instead rely on the IP checker; statistic and
 * check also require the API-enabled setting. Handlers load and save entities through the injected
 * managers. Outcomes are mostly reported as a "note" entry inside an HTTP 200 body, built by
 * createMap.
 */
package com.pelvora.wnam.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.exceptions.UnauthorizedException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.SiteTrafficInfo;
import com.pelvora.wnam.services.StatisticService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.vendors.MikrotikService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.ExternalApiUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;
import com.pelvora.wnam.web.IpChecker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api")
public class Api extends BaseController {
	
	/**
	 * Shared logger for every handler; the debug lines trace the authorize and pay flows.
	 */
	protected static Logger log = LoggerFactory.getLogger(Api.class);

	/**
	 * One shared generator used for every random password this controller issues.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	@Autowired
	private StatisticService statisticService;
	@Autowired
	private SettingsManager settingsManager;
	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private SessionManager sessionManager;
	@Autowired
	private SessionReportManager sessionReportManager;
	@Autowired
	private SiteManager siteManager;
	@Autowired
	private AccessServerManager accessServerManager;
	@Autowired
	private WebInterfaceUserManager userManager;
	/**
	 * Cache of connection info looked up by the "key" request value. It supplies the site, IP and
	 * vendor for authorize and pay calls.
	 */
	@Autowired
	private ConnectionInfoCache cic;
	@Autowired
	private MikrotikService mikrotikService;
	@Autowired
	private CounterManager counterManager;
	@Autowired
	private VoucherManager voucherManager;
	@Autowired
	private VoucherGroupManager voucherGroupManager;
	/**
	 * Application parameters; they are read only once, in init.
	 */
	@Autowired
	private AppParameterManager environment;
	@Autowired
	private IpChecker ipChecker;
	@Autowired
	private LicenseManager licenseManager;
	
	/**
	 * Password passed to the Mikrotik service when starting or logging in a session.
	 */
	private String captiveportal_pass;
	/**
	 * Fallback signing key, used only when the settings hold no API key.
	 */
	private String api_key;
	/**
	 * When false, validateSign counts the call and then accepts it without checking the signature.
	 */
	private boolean api_sign;

	/**
	 * Runs once after injection, so the three fields hold their values before any request is
	 * served. Each value comes from the parameter manager with a default when absent; api_sign
	 * defaults to "true".
	 */
	@PostConstruct
	public void init() {
		captiveportal_pass = environment.getProperty("captiveportal_pass", "password");
		api_sign = Boolean.parseBoolean(environment.getProperty("api_sign", "true"));
		api_key = environment.getProperty("api_key", "");
	}
	
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, value = "/statistic")
	public ResponseEntity<?> statistic(HttpServletRequest request, 
			@RequestParam(required = false) String plain,
			@RequestParam(required = false) String json) {
		
		// A true result from checkIpAccess means the remote address is refused with 403 and an
		// empty body.
		if (ipChecker.checkIpAccess(request.getRemoteAddr())) {
			return new ResponseEntity<>("", HttpStatus.FORBIDDEN);
		}		
		
		HttpHeaders responseHeaders = new HttpHeaders();
		try {
			// Statistics are served only while the API is switched on in the settings; otherwise
			// the caller gets 403.
			if (checkApiNotEnabled()) {
				return new ResponseEntity<>("", HttpStatus.FORBIDDEN);
			}
			
			// Only a bare "?plain" or "plain=" matches, because the value must be the empty
			// string. A value such as plain=1 falls through to the default JSON branch.
			if ("".equals(plain)) {
				responseHeaders.setContentType(new MediaType("text", "plain", StandardCharsets.UTF_8));
				return new ResponseEntity<>(statisticService.getStatistic().toString(), responseHeaders, HttpStatus.OK);
			} else if ("".equals(json)) {
				responseHeaders.setContentType(new MediaType("application", "json", StandardCharsets.UTF_8));
				// Serialises by hand so the output can be pretty-printed and wrapped in a
				// top-level "statistic" object.
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();			
				String j = ow.writeValueAsString(statisticService.getStatistic());
				return new ResponseEntity<>("{\"statistic\":\n" + j + "\n}\n", responseHeaders, HttpStatus.OK);
			}
			responseHeaders.setContentType(new MediaType("application", "json", StandardCharsets.UTF_8));
			// Default case: Spring serialises the statistic object itself, with no wrapper.
			return new ResponseEntity<>(statisticService.getStatistic(), responseHeaders, HttpStatus.OK);
		} catch (Exception e) {
			// Any failure, including a settings lookup error, becomes a 500 carrying the error
			// text.
			return new ResponseEntity<>(getErrorMessage(e), responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Запрос статуса клиента
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/check")
	public ResponseEntity<?> check(HttpServletRequest request, @RequestParam String mac) {

		// Like statistic, this is gated by the IP check and the API-enabled flag instead of a
		// signature.
		if (ipChecker.checkIpAccess(request.getRemoteAddr())) {
			return new ResponseEntity<>("", HttpStatus.FORBIDDEN);
		}	
		
		if (checkApiNotEnabled()) {
			return new ResponseEntity<>("", HttpStatus.FORBIDDEN);
		}
		
		HttpHeaders responseHeaders = getHttpHeaders();		
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> builder = new HashMap<String, Object>();
		
		try {
			// Input that is not a MAC skips the lookup and ends in the empty 500 response at the
			// bottom, the same result as an exception.
			if (Utils.isMac(mac)) {
				
				// Looked up in upper case, so a lower-case MAC matches a stored upper-case one.
				Customer cust = customerManager.findByMac(mac.toUpperCase());
				if (cust != null) {
					// The status is "blocked" or "active" from the manager's block check; phone
					// and clientid appear only when set.
					builder.put("status", (customerManager.isCustomerBlocked(cust)) ? "blocked" : "active");
					builder.put("mac", cust.getMac());
					builder.put("created", cust.getCreateDate());
					if (cust.getPhone() != null) {
						builder.put("phone", cust.getPhone());
					}
					if (cust.getClientId() != null) {
						builder.put("clientid", cust.getClientId());
					}
				} else {
					// A valid MAC with no customer still answers 200, with status "notfound".
					builder.put("status", "notfound");
				}
				
				String response = mapper.writeValueAsString(builder);
	            return new ResponseEntity<> (response, responseHeaders, HttpStatus.OK);
            }			
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		return new ResponseEntity<> ("", HttpStatus.INTERNAL_SERVER_ERROR);
	}
	/**
	* Получение клиента по MAC
	*/
	@RequestMapping(method = RequestMethod.GET, value = "/customer_get")
	public ResponseEntity<?> getCustomer(@RequestParam String sign, @RequestParam String mac) throws UnauthorizedException {
		// The signed string is "mac=" plus the MAC exactly as sent. The MAC is not upper-cased
		// here, unlike in check.
		validateSign(sign, "mac="+mac);		
		
		Customer customer = customerManager.findByMac(mac);
		if (customer == null) {
			// A missing customer still returns 200; the caller must read "note".
			return new ResponseEntity<>(createMap("note", "not found", "mac", mac), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(customer, getHttpHeaders(), HttpStatus.OK);
	}
	
	/**
	* Проверка наличия клиента; сам сброс авторизации не выполняется
	*/	
	@RequestMapping(method = RequestMethod.GET, value = "/customer_resetauth")
	public ResponseEntity<?> resetAuthCustomer(@RequestParam String sign, @RequestParam String mac) throws UnauthorizedException {
		// Only confirms that the customer exists and answers "OK"; no state changes.
		validateSign(sign, "mac="+mac);		
		
		Customer customer = customerManager.findByMac(mac);
		if (customer == null) {
			return new ResponseEntity<>(createMap("note", "not found", "mac", mac), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(createMap("note", "OK", "mac", mac), getHttpHeaders(), HttpStatus.OK);
	}

	
	/**
	* Авторизация клиента
	*/
	@RequestMapping(method = RequestMethod.GET, value = "/customer_authorize")
	public ResponseEntity<?> authorizeCustomer(
			@RequestParam String sign, 
			@RequestParam String mac, 
			@RequestParam String key,
			@RequestParam Integer timeout,
			@RequestParam(required = false) String phone,
			@RequestParam(required = false) String comment,
			@RequestParam(required = false) String name
			) throws UnauthorizedException {
		// Only the MAC is signed; key, timeout, phone, comment and name are not part of the signed
		// string.
		validateSign(sign, "mac="+mac);
		
		Customer customer = customerManager.findByMac(mac);
		if (customer  == null) {
			// An unknown MAC is created only when a name or phone is given; otherwise the call
			// stops here.
			if (name == null && phone == null) {
				return new ResponseEntity<>(createMap("note", "not found, no create params", "mac", mac), getHttpHeaders(), HttpStatus.OK);					
			}
			// A leading "+" is removed, so "+15551234" is stored as "15551234".
			if (phone != null && phone.startsWith("+")) {
				phone = phone.substring(1);
			}
			long now = System.currentTimeMillis();
			customer = new Customer();
			customer.setMac(mac);
			customer.setLogin(name);
			customer.setPhone(phone);
			// The SMS code field is set to "API" to mark how this customer was created.
			customer.setSmsCode("API");
			customer.setNote(comment);
			customer.setCreateDate(now);
			customer.setLastUseDate(now);
			customer.setLastValidateDate(now);
			customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, null, "Phone "+phone+" - API");
			// The new customer is saved now, so it persists even when the connection key turns out
			// to be missing below.
			customerManager.update(customer);
			log.debug("authorizeCustomer new customer MAC="+mac+", phone="+phone+", name="+name);
		}
		// timeout - либо длительность в секундах, либо момент окончания в unix-времени
		int sess_length;
		// Values under 1,000,000 are treated as seconds, for example 3600 gives 60 minutes. Larger
		// values are treated as an end moment in unix seconds: if timeout equals now plus 7200,
		// the result is 120 minutes. Both branches use integer division, so leftover seconds are
		// dropped.
		if (timeout < 1000000L) {
			sess_length = timeout / 60;
		} else {
			sess_length = (timeout - (int) (System.currentTimeMillis() / 1000)) / 60;
		}
		log.debug("authorizeCustomer MAC="+mac+", timeout="+timeout+", sess_length="+sess_length+" min.");
		// The key must still be in the connection cache; if it has dropped out, the reply is
		// "expired".
		ConnectionInfo ci = cic.get(key);
		if (ci == null) {
			log.debug("authorizeCustomer CI not found, "+key);
			return new ResponseEntity<>(createMap("note", "expired", "mac", mac), getHttpHeaders(), HttpStatus.OK);		
		}
		// Only a Mikrotik connection whose site and access server resolve, and whose server type
		// is "Mikrotik", starts a session. Every other path ends in the "error" reply at the
		// bottom.
		if (ci.getServerVendor() == AccessServer.Vendor.MIKROTIK) {			
			Site site = siteManager.find(ci.getSite());
			if (site == null) {
				log.debug("Площадка для "+ci.getServerVendor().name()+" не найдена");
			} else {
				AccessServer as = accessServerManager.find(site.getAccess_server());
				if (as == null) {
					log.debug("Сервер доступа не задан для площадки");
				} else {
					if (as.getType().equals("Mikrotik")) {
						// Session length, IP and last-use time are saved before startSession so
						// the service reads the current values.
						customer.setLastUseDate(System.currentTimeMillis());
						customer.setSessLength(sess_length);
						customer.setIp(ci.getIp());
						customerManager.update(customer);
						int j = mikrotikService.startSession(as, customer, captiveportal_pass, 3000);
						log.debug("authorizeCustomer at Mikrotik, j="+j); 
						// A return of 1 from startSession means success; any other value is
						// reported as a timeout together with the NAS address.
						if (j == 1) {
							return new ResponseEntity<>(createMap("note", "OK", "mac", mac), getHttpHeaders(), HttpStatus.OK);
						} else {
							return new ResponseEntity<>(createMap("note", "FAIL", "mac", mac, "error", "timeout", "NAS", as.getIpOrRealIp()), getHttpHeaders(), HttpStatus.OK);
						}	
					} else {
						log.debug("Сервер доступа для площадки - не Mikrotik");
					}
				}
			}	
		}
	
		return new ResponseEntity<>(createMap("note", "error", "mac", mac), getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/customer_update")
	public ResponseEntity<?> updateCustomer(@RequestParam String sign, 
			Customer customer, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		// The raw body is read and joined with the platform line separator, then signed as-is. The
		// client must therefore sign exactly the bytes it sends.
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		try {		
			List<Customer> cl = new LinkedList<Customer>();
			
			// The all-zero MAC acts as a wildcard: every customer with the given AD login is
			// updated. Any other MAC selects at most one customer, matched in upper case.
			if ("00:00:00:00:00:00".equals(customer.getMac())) {
				cl = customerManager.findAllByAdLogin(customer.getAdLogin());				
			} else {				
				// Проверка наличия такого клиента
				Customer lcc = customerManager.findByMac(customer.getMac().toUpperCase());
				if (lcc != null) {
					cl.add(lcc);
				}
			}
			
			if (cl.size() == 0) {
				return new ResponseEntity<>(createMap("note", "not found", "mac", customer.getMac()), getHttpHeaders(), HttpStatus.OK);					
			}
			
			int j = 0;
			for (Customer cust : cl) {
				// обновляются только определённые поля
				cust.setPhone(customer.getPhone());
				cust.setNote(customer.getNote());
				cust.setPassword(customer.getPassword());
				customerManager.update(cust);
				j++;				
			}
			// "changed" is the number of records saved, as a string.
			return new ResponseEntity<>(createMap("note", "OK", "mac", customer.getMac(), "changed", j+""), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			// Errors are logged and reported as a 200 with note "error".
			log.error(e.toString());
		}
		return new ResponseEntity<>(createMap("note", "error", "mac", customer.getMac()), getHttpHeaders(), HttpStatus.OK);
	}
	
	/**
	 * Создание клиента
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/customer_create")
	public ResponseEntity<?> createCustomer(@RequestParam String sign, 
			Customer cust, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		// Signed over the raw body, in the same way as customer_update.
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		try {			
			// Проверка того, что такого клиента нет при создании клиента с идентификацией по MAC
			String mac = Utils.macAddressNormalize(cust.getMac());
			if (!Utils.isMac(mac)) {
				mac = "00:00:00:00:00:00";
			}
			if (!"00:00:00:00:00:00".equals(mac)) {
				// Real MACs must be unique; an existing record stops creation with "already
				// exist".
				Customer oldCustomer = customerManager.findByMac(mac);			
				if (oldCustomer != null) {
					return new ResponseEntity<>(createMap("note", "already exist", "mac", mac), getHttpHeaders(), HttpStatus.OK);	
				}
			} else {
				//При создании по MAC=0, логин должен быть задан обязательно.
				if (!Utils.isData(cust.getAdLogin())) {
					return new ResponseEntity<>(createMap("note", "mac or login must be set"), getHttpHeaders(), HttpStatus.OK);	
				}
				// При создании по MAC=00:00:00:00:00:00 - проверяем, что клиент с таким логином может быть только один
				List<Customer> cl = customerManager.findAllByAdLogin(cust.getAdLogin());
				if (cl.size() > 0) {
					return new ResponseEntity<>(createMap("note", "already exist", "login", cust.getAdLogin()), getHttpHeaders(), HttpStatus.OK);
				}
			}

			long now = System.currentTimeMillis();
			// The SMS code field is set to "MAN"; the login defaults to the MAC when none is
			// given.
			cust.setSmsCode("MAN");
			cust.setMac(mac.toUpperCase());
			if (!Utils.isData(cust.getLogin())) {
				cust.setLogin(mac);
			}
			// A fresh ObjectId is assigned, so any id sent in the request is replaced.
			cust.setId(new ObjectId().toHexString());
			// Login-based customers get noad=false; MAC-based customers are limited to one allowed
			// device.
			if (mac.equals("00:00:00:00:00:00")) {
				cust.setNoad(false);
				if ("".equals(cust.getPhone()) && "".equals(cust.getAdLogin())) {
					return new ResponseEntity<>(createMap("note", "phone number or login must me set", "mac", mac), getHttpHeaders(), HttpStatus.OK);						
				}
			} else {
				cust.setAllowed_devices(1);
			}
			// An AD login given as a non-empty string requires a non-empty password.
			if (!"".equals(cust.getAdLogin())) {
				if ("".equals(cust.getPassword())) {
					return new ResponseEntity<>(createMap("note", "both login and password must me set", "mac", mac), getHttpHeaders(), HttpStatus.OK);					
				}		
			}
			// An empty login and an empty password are both stored as null rather than as empty
			// strings.
			if ("".equals(cust.getAdLogin()) && "".equals(cust.getPassword())) {
				cust.setAdLogin(null);
				cust.setPassword(null);
			}
			// The creator's address and time are appended to any note the request supplied, on a
			// new line.
			String w = "Создан API: "+request.getRemoteAddr()+", "+DateUtils.dtf(now);
			cust.setNote(!Utils.isData(cust.getNote()) ? w : (cust.getNote() + "\n" + w));
			cust.setCreateDate(now);
			cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, null, "Created by API from " + request.getRemoteAddr());
			customerManager.update(cust);
			
			return new ResponseEntity<>(createMap("note", "OK", "mac", cust.getMac()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString());
		}
		return new ResponseEntity<>(createMap("note", "error", "mac", cust.getMac()), getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/customer_block")
	public ResponseEntity<?> blockCustomer(@RequestParam String sign, 
			@RequestParam(required = false) String mac,
			@RequestParam(required = false) String login,
			@RequestParam String action, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		// At least one identifier is needed. When both are given, the login wins and the MAC is
		// ignored.
		if (!Utils.isData(mac) && !Utils.isData(login)) {
			return new ResponseEntity<>(createMap("note", "either mac or login must present"), getHttpHeaders(), HttpStatus.OK);					
		}
		List<Customer> cl = new LinkedList<Customer>();
		
		if (Utils.isData(login)) {
			cl = customerManager.findAllByAdLogin(login);
		} else if (Utils.isData(mac)) {
			Customer lcc = customerManager.findByMac(mac.toUpperCase());
			if (lcc != null) {
				cl.add(lcc);
			}			
		}
		
		int j = 0;
		for (Customer cust : cl) {
			// A customer with no block status gets a new one, so the assignments below always have
			// a target.
			ProfileStatus ps = cust.getBlock();
			if (ps == null) {
				ps = new ProfileStatus();
			}
			// "enable" clears the block (until=0, when=0). "disable" blocks with until=-1 from
			// now. Any other action changes only the "who" field, yet the customer is still saved
			// and counted.
			if ("enable".equals(action)) {
				ps.setUntil(0);
				ps.setWhen(0);
			} else if ("disable".equals(action)) {
				ps.setUntil(-1);
				ps.setWhen(System.currentTimeMillis());
			}
			ps.setWho("API, "+request.getRemoteAddr());
			cust.setBlock(ps);
			customerManager.update(cust);
			j++;
		}
		// "updated" counts every customer saved, whatever the action value was.
		if (j > 0) {
			return new ResponseEntity<>(createMap("note", "OK", "updated", j+""), getHttpHeaders(), HttpStatus.OK);
		}
		return new ResponseEntity<>(createMap("note", "no customer entries updated"), getHttpHeaders(), HttpStatus.OK);
	}
	

	
	
	
	
	
	/**
	 * Получение сессий
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/sessions_get")
	public ResponseEntity<?> getSessions(@RequestParam String sign, @RequestParam String mac) throws UnauthorizedException {
		// Only the MAC is signed; the reply covers the customer's sessions.
		validateSign(sign, "mac="+mac);		
		
		Map<String, Object> map=new LinkedHashMap<>();
		
		// Loads only the newest 100 sessions by start time. "count" uses the total across all
		// pages, so it can exceed the number of ids returned.
		Page<Session> sessions = sessionManager.findByMac(mac, PageRequest.of(0, 100, Sort.by(Sort.Direction.DESC, "startTime")));
		long lastUse = 0;
		boolean current = false;
		List<String> ids = new ArrayList<>();
		for (Session s : sessions) {
			ids.add(s.getId());
			// lastUseDate is the latest start time seen, or 0 when there are no sessions.
			lastUse = Math.max(lastUse, s.getStartTime());
			// An end time of 0 marks an open session; one such session makes "current" true.
			if (s.getEndTime() == 0L) {
				current = true;
			}
		}
		map.put("current", current);
		map.put("count", sessions.getTotalElements());
		map.put("lastUseDate", lastUse);
		map.put("mac", mac);
		map.put("id", ids);
		
		return new ResponseEntity<>(map, getHttpHeaders(), HttpStatus.OK);
	}
	
	/**
	 * Информация о сессии
	 * @param id - id сессии или "last"
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/session_get")
	public ResponseEntity<?> getSession(@RequestParam String sign, @RequestParam String mac, @RequestParam String id) throws UnauthorizedException {
		// The signed string is "mac=...&id=...", in that order.
		validateSign(sign, "mac="+mac+"&id="+id);		
		
		Session session = null;
		// For "last", the newest session by start time for this MAC is fetched with a one-item
		// page. For any other id, the lookup is by id and the MAC is not compared.
		if ("last".equals(id)) {
			Page<Session> sessions = sessionManager.findByMac(mac, PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "startTime")));
			if (!sessions.getContent().isEmpty()) {
				session = sessions.getContent().get(0);
			}	
		} else {
			session = sessionManager.find(id);
		}
		if (session == null) {
			return new ResponseEntity<>(createMap("note", "not found", "mac", mac, "id", id), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(session, getHttpHeaders(), HttpStatus.OK);
	}
	
	/**
	 * Проверка клиента и сессии; сам сброс не выполняется
	 * @param id - id сессии
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/session_reset")
	public ResponseEntity<?> resetSession(@RequestParam String sign, @RequestParam String mac, @RequestParam String id) throws UnauthorizedException {
		// Checks only that the customer and the session exist; nothing is reset or closed.
		validateSign(sign, "mac="+mac+"&id="+id);		
		
		Customer customer = customerManager.findByMac(mac);
		if (customer == null) {
			return new ResponseEntity<>(createMap("note", "not found", "mac", mac), getHttpHeaders(), HttpStatus.OK);
		}
		Session session = sessionManager.find(id);
		if (session == null) {
			return new ResponseEntity<>(createMap("note", "not active", "mac", mac), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(createMap("note", "OK", "mac", mac), getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/site_get")
	public ResponseEntity<?> getSite(@RequestParam String sign, @RequestParam String number) throws UnauthorizedException {
		// The signed string is "number=" plus the site number.
		validateSign(sign, "number="+number);		
		
		Site site = siteManager.find(number);
		if (site == null) {
			return new ResponseEntity<>(createMap("note", "not found", "number", number), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(site, getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/site_new")
	public ResponseEntity<?> newSite(@RequestParam String sign, 
			Site site, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		// A supplied site number that is already in use is refused before the license check.
		if (site.getId() != null) {
			Site oldSite = siteManager.find(site.getId());
			if (oldSite != null) {
				return new ResponseEntity<>(createMap("note", "error", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
			}
		}
		
		try {
			// Проверка количества площадок
			int maxs = licenseManager.numEnabled("location");
			if (maxs != 0 && maxs <= siteManager.getCount(Site.Type.SITE)) {
				licenseManager.setOverlimit(OverlimitLicense.SITES);
				throw new Exception("Licensed site limit exceeded");
			} else if (maxs != 0 && maxs > siteManager.getCount(Site.Type.SITE)) {
				licenseManager.removeOverlimit(OverlimitLicense.SITES);
			}	
			
			// The site is saved only when the license check above throws nothing.
			siteManager.create(site);
			
			return new ResponseEntity<>(createMap("note", "OK", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return new ResponseEntity<>(createMap("note", "error", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/site_action")
	public ResponseEntity<?> enableSite(@RequestParam String sign, @RequestParam String number, @RequestParam Boolean enabled ) throws UnauthorizedException {
		// The signed string is "number=...&enabled=...", with the Boolean rendered as true or
		// false.
		validateSign(sign, "number="+number+"&enabled="+enabled);		
		
		Site site = siteManager.find(number);
		if (site == null) {
			return new ResponseEntity<>(createMap("note", "not found", "number", number), getHttpHeaders(), HttpStatus.OK);
		}
		
		// Saved on every call, even when the value is unchanged, unlike access_server_action.
		site.setEnabled(enabled);
		siteManager.update(site);
		
		Map<String, Object> map = createMap("note", "OK", "number", number);
		map.put("enabled", site.isEnabled());
		
		return new ResponseEntity<>(map, getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/site_update")
	public ResponseEntity<?> updateSite(@RequestParam String sign, Site site, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);

		// The bound site replaces the stored one as a whole; fields missing from the request are
		// saved as bound.
		Site oldSite = siteManager.find(site.getId());
		if (oldSite == null) {
			return new ResponseEntity<>(createMap("note", "not found", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
		}
		
		try {
			siteManager.update(site);
			return new ResponseEntity<>(createMap("note", "OK", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return new ResponseEntity<>(createMap("note", "error", "number", site.getId()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/access_server_get")
	public ResponseEntity<?> getAccessServer(@RequestParam String sign, @RequestParam String id) throws UnauthorizedException {
		// The signed string is "id=" plus the access server id.
		validateSign(sign, "id="+id);		
		
		AccessServer as = accessServerManager.find(id);
		if (as == null) {
			return new ResponseEntity<>(createMap("note", "not found", "id", id), getHttpHeaders(), HttpStatus.OK);
		}
		
		return new ResponseEntity<>(as, getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/access_server_new")
	public ResponseEntity<?> newAccessServer(@RequestParam String sign, 
			AccessServer as, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		// Any id in the request is discarded before create.
		as.setId(null);
		try {
			accessServerManager.create(as);
			return new ResponseEntity<>(createMap("note", "OK", "id", as.getId()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return new ResponseEntity<>(createMap("note", "error", "id", as.getId()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/access_server_action")
	public ResponseEntity<?> enableAccessServer(@RequestParam String sign, @RequestParam String id, @RequestParam Boolean enabled ) throws UnauthorizedException {
		validateSign(sign, "id="+id+"&enabled="+enabled);		
		
		AccessServer as = accessServerManager.find(id);
		if (as == null) {
			return new ResponseEntity<>(createMap("note", "not found", "id", id), getHttpHeaders(), HttpStatus.OK);
		}
		
		// Saves only when the enabled state actually changes; the reply always reports the current
		// state.
		if (as.isEnabled() != enabled) {
			as.setEnabled(enabled);
			accessServerManager.update(as);
		}
		
		Map<String, Object> map = createMap("note", "OK", "id", id);
		map.put("enabled", as.isEnabled());
		
		return new ResponseEntity<>(map, getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/access_server_update")
	public ResponseEntity<?> updateAccessServer(@RequestParam String sign, AccessServer as, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);

		// After the existence check, the whole bound object is passed to update.
		AccessServer oldAs = accessServerManager.find(as.getId());
		if (oldAs == null) {
			return new ResponseEntity<>(createMap("note", "not found", "id", as.getId()), getHttpHeaders(), HttpStatus.OK);
		}
		
		try {
			accessServerManager.update(as);
			return new ResponseEntity<>(createMap("note", "OK", "id", as.getId()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return new ResponseEntity<>(createMap("note", "error", "id", as.getId()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
        @RequestMapping(method = RequestMethod.GET, value = "/user_get")
	public ResponseEntity<?> getUser(@RequestParam String sign, @RequestParam String username) throws UnauthorizedException {
		// The signed string is "username=" plus the name.
		validateSign(sign, "username="+username);		
		
		WebInterfaceUser user = userManager.find(username);
		if (user == null) {
			return new ResponseEntity<>(createMap("note", "not found", "username", username), getHttpHeaders(), HttpStatus.OK);
		}
		// The password is cleared on the returned object so the response never carries it.
		user.setPassword(null);
		
		return new ResponseEntity<>(user, getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/user_new")
	public ResponseEntity<?> newUser(@RequestParam String sign, 
			WebInterfaceUser user, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		// Usernames must be unique; a duplicate is refused before anything is created.
		WebInterfaceUser olduser = userManager.find(user.getUsername());
		if (olduser != null) {
			return new ResponseEntity<>(createMap("note", "User already exists", "username", user.getUsername()), getHttpHeaders(), HttpStatus.OK);
		}
		
		try {
                    if (user.getPassword() == null || user.getPassword().isEmpty()) {
                        // When no password is given, 8 characters are drawn with the shared
                        // SecureRandom, with no letter or digit restriction. The generated value
                        // is not returned in the reply.
                        user.setPassword(RandomStringUtils.random(8, 0, 0, false, false, null, secureRandom));
                    }

                    userManager.create(user);

                    return new ResponseEntity<>(createMap("note", "OK",
                            "username", user.getUsername()), getHttpHeaders(),
                            HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return new ResponseEntity<>(createMap("note", "error", "username", user.getUsername()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/user_update")
	public ResponseEntity<?> updateUser(@RequestParam String sign, WebInterfaceUser user, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		try {
			// An unknown username is reported as "not found".
			WebInterfaceUser oldUser = userManager.find(user.getUsername());
			if (oldUser == null) {
				return new ResponseEntity<>(createMap("note", "not found", "username", user.getUsername()), getHttpHeaders(), HttpStatus.OK);					
			}

			// обновления только пароля
			if (user.getPassword() != null && !user.getPassword().isEmpty()) {
				oldUser.setPassword(user.getPassword());
			}
			userManager.update(oldUser);
			return new ResponseEntity<>(createMap("note", "OK", "username", user.getUsername()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString());
		}
		return new ResponseEntity<>(createMap("note", "error", "username", user.getUsername()), getHttpHeaders(), HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/new")
	public ResponseEntity<?> newClient(
			NewClientRequest newClientRequest,
			@RequestParam String sign,
			HttpServletRequest request
	) throws UnauthorizedException, IOException {
		// Provisions a whole client in one signed call: an access server, then a site, then a
		// site-owner web user.
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		try {
			// Any missing required field or existing site number or login throws. The catch
			// returns the exception message as "note", and all checks run before anything is
			// created.
			if (newClientRequest.getAccess_server_type() == null) {
				throw new Exception("Не указан access_server_type");
			} 
			if (newClientRequest.getAddress() == null) {
				throw new Exception("Не указан address");
			} 
			if (newClientRequest.getContactName() == null) {
				throw new Exception("Не указан contactName");
			} 
			if (newClientRequest.getWebinterface_user_login() == null) {
				throw new Exception("Не указан webinterface_user_login");
			}
			if (newClientRequest.getSite_id() != null) {
				Site oldSite = siteManager.find(newClientRequest.getSite_id());
				if (oldSite != null) {
					throw new Exception("Площадка с номером " + newClientRequest.getSite_id() + " уже существует");
				}
			}
			WebInterfaceUser oldUser = userManager.find(newClientRequest.getWebinterface_user_login());
			if (oldUser != null) {
				throw new Exception("Пользователь с логином " + newClientRequest.getWebinterface_user_login() + " уже существует");
			}
			
			Random random = new Random();
			AccessServer as = new AccessServer();
			as.setType(newClientRequest.getAccess_server_type());
			as.setIp(newClientRequest.getAccess_server_ip());
			// The generated login is "user" plus a number from 1 to 999999; the password comes
			// from the shared SecureRandom.
			as.setLogin("user" + (random.nextInt(999999) + 1));
			as.setPassword(RandomStringUtils.random(8, 0, 0, false, false, null, secureRandom));
			// The access server is created first so its id can be stored on the site.
			accessServerManager.create(as);
			
			Site site = new Site();
			site.setId(newClientRequest.getSite_id());
			site.setAccess_server(as.getId());
			site.setAssigned_subnet(newClientRequest.getAssigned_subnet());
			site.setAddress(newClientRequest.getAddress());
			site.setContactName(newClientRequest.getContactName());
			site.setComment(newClientRequest.getComment());
			// The site takes the requested number, which may be null.
			siteManager.create(site);
			
			WebInterfaceUser user = new WebInterfaceUser();
			user.setRole(WebInterfaceUser.Role.SITEOWNER);
			user.setLogin(newClientRequest.getWebinterface_user_login());
			user.setPassword(newClientRequest.getWebinterface_user_password());
			if (user.getPassword() == null || user.getPassword().isEmpty()) {
				user.setPassword(RandomStringUtils.random(8, 0, 0, false, false, null, secureRandom));
			}

			// The user may access only the new site, through the site id read after create.
			user.setAllowedAreas(Collections.singletonList(site.getId()));
			userManager.create(user);
			
			// The reply carries the generated credentials, the only place they are returned.
			// Creation is not undone if a later step throws.
			Map<String, Object> map = createMap("note", "OK");
			map.put("site_id", site.getId());
			map.put("access_server_id", as.getId());
			map.put("access_server_ip", as.getIp());
			map.put("assigned_subnet", site.getAssigned_subnet());
			map.put("access_server_login", as.getLogin());
			map.put("access_server_password", as.getPassword());
			map.put("webinterface_user_login", user.getLogin());
			map.put("webinterface_user_password", user.getPassword());
			return new ResponseEntity<>(map, getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString());
			return new ResponseEntity<>(createMap("note", e.getMessage()), getHttpHeaders(), HttpStatus.OK);
		}
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/voucher_new")
	public ResponseEntity<?> newVoucher(@RequestParam String sign, 
			Voucher voucher, HttpServletRequest request) throws UnauthorizedException, IOException {
		
		String params = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		validateSign(sign, params);
		
		// A voucher needs a name and an existing group; each failure has its own "reason".
		if (!Utils.isData(voucher.getName())) {
			return new ResponseEntity<>(createMap("note", "error", "reason", "voucher name is invalid"), getHttpHeaders(), HttpStatus.OK);
		}
		VoucherGroup vg = null;
		if (voucher.getGroupId() != null) {
			vg = voucherGroupManager.find(voucher.getGroupId());
		}
		if (vg == null) {
			return new ResponseEntity<>(createMap("note", "error", "reason", "voucher group ID is invalid"), getHttpHeaders(), HttpStatus.OK);					
		}
		
		try {
			voucher.setGroupId(vg.getId());
			voucher.setStatus(Voucher.Status.NOT_ACTIVATED);
			if (!Utils.isData(voucher.getCode())) {
				// A missing code is generated from the group's code format.
				voucher.setCode(Utils.generateVoucherCode(vg.getCodeFormat()));
			}
			voucher.setCreateTime(System.currentTimeMillis());
			// Duration is in hours: 24 adds 86,400,000 ms to the create time. A null or zero
			// duration leaves the expire time unset.
			if (voucher.getDuration() != null && voucher.getDuration() != 0) {
				voucher.setExpireTime(voucher.getDuration() == 0 ? 0 : voucher.getCreateTime() + (voucher.getDuration() * 3600_000L));
			}
			voucherManager.create(voucher);
			
			return new ResponseEntity<>(createMap("note", "OK", "code", voucher.getCode()), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
		return new ResponseEntity<>(createMap("note", "error"), getHttpHeaders(), HttpStatus.OK);
	}
	
	
	
	/**
	 * Records a payment from a JSON body. It is guarded only by the IP check; there is no
	 * signature.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/customer_pay")
	public ResponseEntity<Map<String, Object>> payCustomer(@RequestBody Map<String, Object> payload, HttpServletRequest request) {
		if (ipChecker.checkIpAccess(request.getRemoteAddr())) {
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		try {
                    // Unlike check, the MAC is looked up exactly as sent, without upper-casing.
                    String mac = (String) payload.get("mac");
                    Customer cust = customerManager.findByMac(mac);
                    if (cust == null) {
                        return new ResponseEntity<>(createMap("note",
                                "mac not found", "mac", mac), getHttpHeaders(),
                                HttpStatus.OK);
                    }

                    String key = (String) payload.get("key");
                    // The connection key must still be cached; it supplies the paying site and the
                    // client IP.
                    ConnectionInfo ci = cic.get(key);
                    if (ci == null) {
                        return new ResponseEntity<>(createMap("note",
                                "key not found", "key", key), getHttpHeaders(),
                                HttpStatus.OK);
                    }

                    PaymentData pd = cust.getPayment();
                    if (pd == null) {
                        pd = new PaymentData();
                    }

                    // timeout must be "yyyy-MM-dd HH:mm:ss", parsed in the JVM default time zone
                    // into paidUntil in milliseconds. A bad format throws and gives note "error".
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String timeout = (String) payload.get("timeout");
                    Date parsedDate = format.parse(timeout);
                    long paidUntil = parsedDate.getTime();

                    String accountId = (String) payload.get("accountId");
                    // amount may be any JSON number; a missing amount throws here.
                    double amount = ((Number) payload.get("amount")).doubleValue();

                    pd.setLastPaymentAmount(amount);
                    pd.setPaidAtSite(ci.getSite());
                    pd.setLastPaymentTime(System.currentTimeMillis());
                    pd.setPaidUntil(paidUntil);
                    pd.setTariffId((String) payload.get("tariff"));
                    // Totals accumulate across payments: a previous total of 100 and an amount of
                    // 50 give 150, and the count rises by one.
                    pd.setTotalPaymentAmount(pd.getTotalPaymentAmount() + amount);
                    pd.setTotalPaymentCount(pd.getTotalPaymentCount() + 1);
                    // номер заказа в запросе не передаётся
                    pd.setLastPaymentOrder("");
                    pd.setLastPaymentInvoice(accountId);

                    // The casts require JSON integers. Speed limits and session length replace the
                    // current values, while volume limits are added to the existing ones.
                    Integer speedLimitRx = (Integer) payload.get("speedLimitRx");
                    if (speedLimitRx != null) {
                        cust.setSpeedLimitRx(speedLimitRx);
                    }
                    Integer speedLimitTx = (Integer) payload.get("speedLimitTx");
                    if (speedLimitTx != null) {
                        cust.setSpeedLimitTx(speedLimitTx);
                    }
                    Integer volumeLimitRx = (Integer) payload.get("volumeLimitRx");
                    if (volumeLimitRx != null) {
                        pd.setVolumeLimitRx(volumeLimitRx + pd.getVolumeLimitRx());
                    }
                    Integer volumeLimitTx = (Integer) payload.get("volumeLimitTx");
                    if (volumeLimitTx != null) {
                        pd.setVolumeLimitTx(volumeLimitTx + pd.getVolumeLimitTx());
                    }
                    Integer sessLength = (Integer) payload.get("sessLength");
                    if (sessLength != null) {
                        cust.setSessLength(sessLength);
                    }
                    cust.setLastUseDate(System.currentTimeMillis());
                    cust.setIp(ci.getIp());
                    cust.setPayment(pd);
                    cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.PAY, ci.getSite(),
                            "Pay " + amount + ", until " + timeout);
                    // The payment is saved before activation, so it persists even when the login
                    // step below fails or is skipped.
                    customerManager.update(cust);


                    Boolean activate = (Boolean) payload.get("activate");
                    // With activate=true, a Mikrotik access server for the paying site logs the
                    // customer in directly. Otherwise, the given url is stored on the cached
                    // connection as its destination.
                    if (activate != null && activate) {
                        Site site = siteManager.find(ci.getSite());
                        if (site == null) {
                            log.debug(
                                    "Площадка '{}' для автоматического логина не найдена",
                                    ci.getSite());
                        } else {
                            AccessServer as = accessServerManager.find(site.getAccess_server());
                            if (as == null) {
                                log.debug(
                                        "Сервер доступа не задан для площадки "
                                        + ci.getSite());
                            } else {
                                if (as.getType().equals("Mikrotik")) {
                                    log.debug("payCustomer automatic login for MAC=" + mac + " IP=" + ci.getIp() + " site_id=" + ci.getSite() + " key=" + ci.getKey()); 
                                    mikrotikService.loginApi(as, cust, captiveportal_pass, "");

                                } else {
                                    log.debug("Сервер доступа для площадки - не Mikrotik");
                                }
                            }
                        }
                    } else {
                        ci.setDst((String) payload.get("url"));
                    }

                    return new ResponseEntity<>(createMap("note", "OK"), getHttpHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
		return new ResponseEntity<>(createMap("note", "error"), getHttpHeaders(), HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/traffic_get")
	public ResponseEntity<?> getTraffic(@RequestParam String sign, @RequestParam(required = false) String siteId, @RequestParam String from, @RequestParam String to) throws UnauthorizedException {
		// Each bound accepts either unix seconds, such as "1000" giving 1,000,000 ms, or a
		// "dd.MM.yyyy HH:mm" string.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// The signed string is "from=...&to=...", with "&site_id=..." appended when siteId is
		// present.
		String params = "from="+from+"&to="+to;
		if (siteId != null) {
			params += "&site_id="+siteId;
		}
		validateSign(sign, params);
		long startTime, endTime;
		try {
			startTime = Long.parseLong(from) * 1000L;
		} catch (Exception e) {
			try {
				startTime = format.parse(from).getTime();
			} catch (ParseException e1) {
				log.error(e1.toString());
				return new ResponseEntity<>(createMap("note", "invalid parameter 'from'", "from", from), getHttpHeaders(), HttpStatus.OK);					
			}
		}
		try {
			endTime = Long.parseLong(to) * 1000L;
		} catch (Exception e) {
			try {
				endTime = format.parse(to).getTime();
			} catch (ParseException e1) {
				log.error(e1.toString());
				return new ResponseEntity<>(createMap("note", "invalid parameter 'to'", "to", to), getHttpHeaders(), HttpStatus.OK);
			}
		}
		// A null siteId is passed on unchanged to the report manager.
		Collection<SiteTrafficInfo> result = sessionReportManager.getSiteTrafficStatistic(startTime, endTime, siteId);
		return new ResponseEntity<>(result, getHttpHeaders(), HttpStatus.OK);

	}
	
	/*
	 * Library methods
	 */
	private Map<String, Object> createMap(String...params) {
		Map<String, Object> map=new LinkedHashMap<>();
		int l = params.length;
		for (int i = 0; i < l-1; ) {
			// Each i++ is evaluated left to right, so the key is read before the value and i
			// advances by two per pair.
			map.put(params[i++], params[i++]);
		}
		return map;
	}

	/**
	 * Counts every API call first, including calls with signing turned off and calls that fail the
	 * check.
	 */
	private void validateSign(String sign, String params) throws UnauthorizedException {
		counterManager.countEvent(CounterType.API, "");
		if (!api_sign) {
			return;
		}
		
		Settings settings = settingsManager.find();
		// The key saved in the settings is preferred; the environment key is used only when the
		// settings give none.
		String key = settings.getAuthParams().getApiKey();
		// Если пустой ключ - берем из environment
		if (!Utils.isData(key)) {
			key = api_key;
		}
		// The expected signature is signData over the parameter string with the key appended. A
		// null or mismatched sign throws UnauthorizedException.
		if (sign != null && sign.equals(ExternalApiUtils.signData(params+key))) {
			return;
		}
		throw new UnauthorizedException("API signature verification failed");		
	}
	
	/**
	 * True when the API is switched off in the settings; statistic and check turn that into 403.
	 */
	private boolean checkApiNotEnabled() {
		Settings settings = settingsManager.find();
		return !settings.isApiEnabled();
	}
	
	/**
	 * Built fresh for each reply, with a UTF-8 JSON content type.
	 */
	private HttpHeaders getHttpHeaders() {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
		return responseHeaders;
	}
}
