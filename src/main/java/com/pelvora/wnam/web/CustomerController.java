/*
 * Serves the customer administration pages under both the /wnam and /lk prefixes. It covers a
 * debounced paged search for the customers table, a detail view that gathers SMS, payment,
 * session, vendor and operator data, edits, deletes, authorization resets, manual paid-time
 * changes, manual and voucher creation, and bulk white/black list import. Import runs in two
 * requests: the upload parses the file into customers keyed by MAC, builds a preview message and
 * parks the parsed rows in the HTTP session, and the confirm request applies them. Per-session
 * attributes coordinate concurrent search requests, and most changes record an audit event against
 * a clone taken before the change.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.documents.paidaccess.TariffElement;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.reports.CustomerWrapper;
import com.pelvora.wnam.services.OuiService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = { "/wnam", "/lk" })
public class CustomerController extends BaseController {

    // Session key of an AtomicLong counter bumped on every change of the global search text; a
    // search request compares its own ticket with it after a delay to learn whether a newer search
    // arrived.
    private static final String CUSTOMER_SEARCH_TIME = "customerSearchTime";
	// Session key holding the last global search text seen, so only a changed text triggers the
	// debounce in getDocuments.
	private static final String CUSTOMER_SEARCH_FIELD = "customerSearchField";
	// Session key of the list of one-slot queues on which superseded search requests wait for the
	// result of the newest one.
	private static final String CUSTOMER_LAST_DATA = "customerLastData";

	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private SessionManager sessionManager;
	@Autowired
	private SettingsManager settingsManager;
	@Autowired
	private OuiService ouiService;
	@Autowired
	private LicenseManager licenseManager;
	@Autowired
	private TariffManager tariffManager;
	@Autowired
	private PaymentStatManager paymentStatManager;
	@Autowired
	private SiteManager siteManager;
	@Autowired
	private SmsStatManager smsStatManager;
	@Autowired
	private PhoneNumbersManager phoneNumbersManager;
	@Autowired
	private VoucherManager voucherManager;
	@Autowired
	private WebInterfaceUserManager userManager;
	@Autowired
	private AuditManager auditManager;

	// Column names handed to the base controller through getFields.
	private static final String[] FIELDS = new String[] { "mac", "phone", "ip", "login", "createDate", "lastUseDate" };

	@RequestMapping(value = "/customers", method = RequestMethod.GET)
	public String get(ModelMap modelMap, 
			@RequestParam(required = false) String mac, 
			@RequestParam(required = false) Boolean popup,
			HttpServletRequest request) {
		
		// Replacing the waiter list on each page load means queues registered by requests from an
		// earlier load are no longer reached when later results are published.
		request.getSession().setAttribute(CUSTOMER_LAST_DATA, new CopyOnWriteArrayList<BlockingQueue<AjaxData<Customer>>>());
		// The counter survives page reloads and is created only once per HTTP session.
		AtomicLong searchTime = (AtomicLong) request.getSession().getAttribute(CUSTOMER_SEARCH_TIME);
		if (searchTime == null) {
			searchTime = new AtomicLong();
			request.getSession().setAttribute(CUSTOMER_SEARCH_TIME, searchTime);
		}
				

		// The MAC is passed to the view only after HTML symbols are stripped from it.
		if (!StringUtils.isEmpty(mac)) {
			modelMap.addAttribute("mac", Utils.removeHtmlSymbols(mac));
		}
		
		if (popup != null && popup)
			modelMap.addAttribute("popup", true);
		
		return getPageName();
	}
	
	
	// Returns one page of customers for the table. When the global search text differs from the
	// one stored in the session, the request takes a ticket from the counter, sleeps one second
	// and, if another changed search took a later ticket meanwhile, skips the query and waits on a
	// one-slot queue for the data the newest request publishes. Requests that do query push their
	// result to every waiting queue, so a burst of keystrokes costs one query.
	@RequestMapping(value = "/customers/page", method = RequestMethod.GET)
	@ResponseBody
	public AjaxData<Customer> getDocuments(HttpServletRequest request) {
		String globalSearchField = request.getParameter("search[value]");
		String searchField = (String) request.getSession().getAttribute(CUSTOMER_SEARCH_FIELD);
		List<BlockingQueue<AjaxData<Customer>>> queueList = (List<BlockingQueue<AjaxData<Customer>>>) request.getSession().getAttribute(CUSTOMER_LAST_DATA);
		if (queueList == null) {
			queueList = new CopyOnWriteArrayList<BlockingQueue<AjaxData<Customer>>>();
			request.getSession().setAttribute(CUSTOMER_LAST_DATA, queueList);
		}
		
		// A change is either a text different from the stored one, or a first non-empty text when
		// nothing was stored; an unchanged text skips the delay entirely. Example: typing quickly
		// sends 'a' then 'ab'; 'a' gets ticket 1, 'ab' gets ticket 2, and after the sleep 'a' sees
		// 2 and waits.
		if ((searchField != null && !searchField.equals(globalSearchField))  || (searchField == null && !StringUtils.isEmpty(globalSearchField))) {
			request.getSession().setAttribute(CUSTOMER_SEARCH_FIELD, globalSearchField);

    		AtomicLong searchTime = (AtomicLong) request.getSession().getAttribute(CUSTOMER_SEARCH_TIME);
    		if (searchTime == null) {
    			searchTime = new AtomicLong();
    			request.getSession().setAttribute(CUSTOMER_SEARCH_TIME, searchTime);
    		}
    		// The ticket is this request's position in the sequence of changed searches in this
    		// session.
    		long requestTime = searchTime.incrementAndGet();

    		try {
				// The one-second pause is the window during which a newer search can supersede
				// this one.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		if (requestTime != searchTime.get()) {
    			// A capacity of one holds exactly the single result a publisher adds; the finally
    			// block removes the queue from the shared list whether a result arrived, the wait
    			// timed out or the thread was interrupted.
    			ArrayBlockingQueue<AjaxData<Customer>> queue = new ArrayBlockingQueue<AjaxData<Customer>>(1);
    			queueList.add(queue);
    			try {
					return queue.poll(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				} finally {
					queueList.remove(queue);
				}
    			
    			// Reached only after an interrupt, returning an empty table instead of an error.
    			return new AjaxData<Customer>(Collections.emptyList());
    		}
		}
		
		AjaxData<Customer> lastData = getCustomerAjaxData(request, globalSearchField);
		// Each waiter's queue is cleared before adding, because add throws on a full queue and an
		// earlier publisher may already have filled it.
		for (BlockingQueue<AjaxData<Customer>> q : queueList) {
			q.clear();
			q.add(lastData);
		}
		return lastData;
		
	}

    // Translates the table's filter parameters into a criteria map for findLike and wraps the page
    // content with the total count the grid needs for paging.
    private AjaxData<Customer> getCustomerAjaxData(HttpServletRequest request, String globalSearchField) {
		String state = request.getParameter("state");
		String owner = request.getParameter("owner");
		String createTime = request.getParameter("createTime");
		String searchMac = request.getParameter("searchMac");
		String searchPhone = request.getParameter("searchPhone");
		
		Pageable page = getPageable(request);
		Map<String, Object> params = new HashMap<>();
		if (state != null && !state.isEmpty()) {
			// These states are stored SMS-code values and filter by equality on smsCode; the
			// remaining states map to dedicated criteria keys whose meaning is left to findLike,
			// and an unknown state adds no criterion.
			if ("MAN".equals(state) || "WL".equals(state) || "BL".equals(state) || "API".equals(state) || "VOUCHER".equals(state) || "EDELWEISS".equals(state) || "SHELTER".equals(state) || "ONECHOTEL".equals(state)
					|| "RZDTICKET".equals(state)) {
				params.put("smsCode", state);
			} else if ("BLOCKED".equals(state)) {
				params.put("block.until", 0);
			} else if ("NOPHONE".equals(state)) {
				params.put("phone", "");
			} else if ("COMMONBASE".equals(state)) {
				params.put("commonbase", true);
			} else if ("FOREIGN".equals(state)) {
				params.put("foreign", true);
			} else if ("SOCIAL".equals(state)) {
				params.put("social", true);
			} else if ("LOGIN".equals(state)) {
                params.put("login", true);
            } else if ("VIP".equals(state)) {
				params.put("noad", true);
			} else if ("WILL_BLOCK".equals(state)) {
				// WILL_BLOCK passes the current time as the reference for the block.when
				// criterion.
				params.put("block.when", System.currentTimeMillis());
			} else if ("PAID".equals(state)) {
				params.put("paid", true);
			} else if ("PAID_ACTIVE".equals(state)) {
				params.put("paid_active", true);
			}
		}

		// createTime is a number of minutes back from now; parseInt throws on non-numeric text,
		// and zero or negative values add no filter.
		if (createTime != null && !createTime.isEmpty()) {
			int time = Integer.parseInt(createTime);
			if (time > 0) {
				// 1440 minutes is special-cased to mean since local midnight today rather than the
				// last 24 hours; at 15:30 it yields today at 00:00:00.000.
				if (time == 1440) { // сегодня, с 00:00:00
					Calendar c = Calendar.getInstance();
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.HOUR_OF_DAY, 0);
					params.put("createTime", c.getTime().getTime());
				} else {
					// Example: 60 gives now minus 3,600,000 ms; the 60000L literal keeps the
					// multiplication in long arithmetic.
					params.put("createTime", System.currentTimeMillis() - 60000L * time);
				}
			}
		}

		if (Utils.isData(owner)) {
			params.put("owner", owner);
		}
		
		if (!StringUtils.isEmpty(searchMac)) {
			params.put("searchMac", searchMac);
		}

		if (!StringUtils.isEmpty(searchPhone)) {
			params.put("searchPhone", searchPhone);
		}

		// With no search text and an empty criteria map this takes the plain unfiltered listing.
		Page<Customer> docList = loadPage(globalSearchField, params, page);
		
		return new AjaxData<>(docList.getContent(), docList.getTotalElements());
	}
	
	// Builds the detail view of one customer. The customer is first enriched with SMS and payment
	// statistics, then the wrapper gains voucher, session data, device vendor, phone operator and
	// paid-access descriptions, and finally MAC, login and phone are masked for users flagged to
	// hide them.
	@RequestMapping(value = "/customers/get", method = RequestMethod.GET)
	@ResponseBody
	public CustomerWrapper find(@RequestParam(value = "id", required = false) String id,
                                @RequestParam(value = "mac", required = false) String mac) throws WnamException {

		WebInterfaceUser principal = getWebInterfaceUser();
		CustomerWrapper cw = new CustomerWrapper();
		Customer cust = null;
		// MAC takes precedence over id; with neither given, cust stays null and the not-found
		// exception is thrown.
		if (mac != null) {
			cust = customerManager.findByMac(mac);
		} else if (id != null) {
			cust = customerManager.find(id);
		}

		if (cust == null) {
			throw new WnamException(
					"Пользователь не найден, вероятнее всего запись с таким ID была удалена.");
		}
		
		smsStatManager.fillCustomerStat(cust);
		paymentStatManager.fillCustomerStat(cust);
		

		cw.setCustomer(cust);
		
		
		
		if (cust.getVoucherId() != null) {
			Voucher voucher = voucherManager.find(cust.getVoucherId());
			cw.setVoucher(voucher);
		}
		
		// fillByCustomer returns the wrapper to use from here on, so its result must be reassigned
		// before vendor and operator are set on it.
		cw = sessionManager.fillByCustomer(cw);
		cw.setVendor(ouiService.get(cust.getMac()));
		
		// The operator lookup reads the phone before the masking below, so it sees the full
		// number.
		if (cw.getPhone() != null && !cw.getPhone().isEmpty()) {
    		PhoneOperator operator = phoneNumbersManager.findByPhoneNumber(cw.getPhone());
    		cw.setOperator(operator != null ? operator.toString() : "");
		}


		if (cust.getPayment() != null) {
			PaymentData pd = cust.getPayment();
			// Site and tariff descriptions are resolved only when the payment records the site
			// where it was paid.
			if (pd.getPaidAtSite() != null) {
				Site site = siteManager.find(pd.getPaidAtSite());
				if (site != null)
					cw.setStrPaidAtSite(site.getId() + " " + site.getAddress());

				// When the tariff id no longer resolves, the raw id is shown in place of the
				// tariff name.
				Tariff tar = tariffManager.find(pd.getTariffId());
				if (tar != null) {
					cw.setStrTariff(tar.getName());
					// The element whose number equals the stored tariff element id is shown as
					// number and name; the loop stops at the first match and leaves the field
					// unset when none matches.
					for (TariffElement te : tar.getTariffElements()) {
						if (te.getNumber() == pd.getTariffElementId()) {
							cw.setStrTariffElement(te.getNumber() + " " + te.getName());
                            break;
						}
					}
				} else
					cw.setStrTariff(pd.getTariffId());
			}
		}

		// Masking keeps the first nine characters of a MAC, the first three octets with their
		// colons, so 'AA:BB:CC:DD:EE:FF' becomes 'AA:BB:CC:XX:XX:XX'; the login is masked the same
		// way only when it is itself a MAC.
		if (principal.isHideMacTel()) {
			cust.setMac(cust.getMac().substring(0, 9) + "XX:XX:XX");
			if (Utils.isMac(cust.getLogin())) {
				cust.setLogin(cust.getLogin().substring(0, 9) + "XX:XX:XX");
			}
			// Phones of at least nine characters keep the first four characters and everything
			// from index 9, with the five between replaced: '79161234567' becomes '7916*****67'.
			if (cust.getPhone() != null && cust.getPhone().length() >= 9)
				cust.setPhone(cust.getPhone().substring(0, 4) + "*****" + cust.getPhone().substring(9));
			// Masking edits the loaded customer in place and sets it on the wrapper again; nothing
			// is saved here, so only this response is affected.
			cw.setCustomer(cust);
		}

		return cw;
	}

	// Applies the edit form to the stored customer. The license must be valid and the customer
	// count is checked against the licensed cap before any change; a cap of zero disables that
	// check. Only the listed fields are copied from the form object, then the customer is saved
	// and an audit event compares the pre-edit clone with the result.
	@RequestMapping(value = "/customers/update", method = RequestMethod.POST)
	@ResponseBody
	public void update(Customer uc,
                       @RequestParam(required = false) String block_until,
                       @RequestParam(required = false) String block_when) throws Exception {

		if (!licenseManager.isValid()) {
			throw new WnamException("Лицензия не установлена или не действительна");
		}

		int maxc = licenseManager.numEnabled("customers");
		// Example: with a cap of 100 and 100 stored customers the call fails and the overlimit
		// flag is raised; with 99 stored the flag is cleared. The check runs on edits as well as
		// on creation.
		if (maxc != 0 && maxc <= customerManager.getCount()) {
			licenseManager.setOverlimit(OverlimitLicense.CUSTOMERS);
			throw new WnamException("Превышено лизензируемое ограничение. Максимальное число пользователей в системе: "
					+ maxc);
		}
		if (maxc != 0 && maxc > customerManager.getCount()) {
			licenseManager.removeOverlimit(OverlimitLicense.CUSTOMERS);
		}

		Customer customer = customerManager.find(uc.getId());
		if (customer == null) {
			throw new Exception("Пользователь не найден");
		}
		// The clone is taken before any field changes so the audit event can show the before and
		// after state.
		NamedDocument oldCustomer = customer.clone();

        WebInterfaceUser principal = SecurityUtils.getPrincipal();
        // Site owners may only edit customers whose owner is their own login.
        if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER && !principal.getLogin().equals(customer.getOwner()))
			throw new Exception("Недостаточно прав для данной операции");
        		
		customer.setPortId(uc.getPortId());
		customer.setClientId(uc.getClientId());
		customer.setLogin(uc.getLogin());
		// A blank password in the form keeps the stored one.
		if (Utils.isData(uc.getPassword()))
			customer.setPassword(uc.getPassword());
        customer.setEmail(uc.getEmail());
        customer.setPhone(uc.getPhone());
		customer.setSmsCode(uc.getSmsCode());
		customer.setNoad(uc.isNoad());
        customer.setNote(uc.getNote());

		// Either block field differing from an empty string builds a fresh ProfileStatus that
		// replaces the whole block, so values the form did not supply fall back to ProfileStatus
		// defaults.
		if (!"".equals(block_until) || !"".equals(block_when)) {
			ProfileStatus ps = new ProfileStatus();
			if (!"".equals(block_until)) {
				// For block_until, 0 clears the block and its author, -1 blocks indefinitely and
				// stamps login and time, and any other number blocks for that many hours; 24 gives
				// now plus 86,400,000 ms.
				int j = Utils.parseInt(block_until);
				if (j == 0) {
					ps.setUntil(0);
					ps.setWho("");
				} else if (j == -1) {
					ps.setUntil(-1);
					ps.setWho(principal.getLogin() + ", " + DateUtils.dtf(System.currentTimeMillis()));
				} else {
					ps.setUntil(System.currentTimeMillis() + 60l * 60l * 1000l * j);
					ps.setWho(principal.getLogin());
				}
			}

			if (!"".equals(block_when)) {
				// block_when schedules a block: -1 means now, any other number that many hours
				// ahead; it overwrites the author written by block_until with login and timestamp.
				int j = Utils.parseInt(block_when);
				if (j == -1) {
					ps.setWhen(System.currentTimeMillis());
				} else {
					ps.setWhen(System.currentTimeMillis() + 60l * 60l * 1000l * j);
				}
				ps.setWho(principal.getLogin() + ", " + DateUtils.dtf(System.currentTimeMillis()));
			}
			customer.setBlock(ps);
		}
		
		customer.setSessLength(uc.getSessLength());
		
		customer.setSpeedLimitRx(uc.getSpeedLimitRx());
		customer.setSpeedLimitTx(uc.getSpeedLimitTx());
		customer.setBypassSessionCountLimit(uc.isBypassSessionCountLimit());
		
		// Only the show-advertising flag is copied, and only when both sides have payment data, so
		// the form cannot create payment data.
		if (uc.getPayment() != null && customer.getPayment() != null) {
			customer.getPayment().setShowAdv(uc.getPayment().isShowAdv());
		}

		// The save comes before the audit call so the event reflects the stored state.
		customerManager.update(customer);
		
		auditManager.updateEvent(principal, oldCustomer, customer);
	}

	// Removes a customer after permission checks: roles other than admin may only delete customers
	// whose last-use date is zero, and site owners only their own. The active session for the MAC
	// is looked up and stopped before the record is removed, then the deletion is audited.
	@RequestMapping(value = "/customers/delete", method = RequestMethod.POST)
	@ResponseBody
	public void delete(@RequestParam(value = "id") String id) throws Exception {
		Customer customer = customerManager.find(id);
		if (customer == null) {
			throw new Exception("Пользователь не найден (id=" + id + ")");
		}
		
		WebInterfaceUser principal = SecurityUtils.getPrincipal();
        if (principal.getRole() != WebInterfaceUser.Role.ADMIN && customer.getLastUseDate() != 0)
            throw new WnamException("Недостаточно прав для данной операции");
        if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER && !principal.getLogin().equals(customer.getOwner()))
			throw new WnamException("Недостаточно прав для данной операции");

		{
			Session s = sessionManager.findActiveByMac(customer.getMac());
			sessionManager.stopSession("-", s, false);
		}
		log.debug("Manual delete customer record MAC=" + customer.getMac());
		customerManager.remove(customer);
        auditManager.deleteEvent(principal, customer);
	}

	// Forces one customer to authorize again by clearing its SMS code and setting its validation
	// date to -1. The log entry is added before updateCustomerAuth clones the customer, so the
	// audit before-image already contains that entry.
	@RequestMapping(value = "/customers/resetcode", method = RequestMethod.POST)
	@ResponseBody
	public void resetcode(@RequestParam("id") String id) throws Exception {
		Customer customer = customerManager.find(id);
		if (customer == null)
			throw new Exception("Пользователь не найден");
		
		WebInterfaceUser principal = getWebInterfaceUser();
		if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER && !principal.getLogin().equals(customer.getOwner()))
			throw new WnamException("Недостаточно прав для данной операции");
		customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, customer.getPhone() + " is reset by '" + principal.getLogin() + "' from IP=" + principal.getLastIp());
		updateCustomerAuth(customer, principal);

		log.debug("Authorization code for MAC=" + customer.getMac() + ", phone=" + customer.getPhone() + " is reset by '" + principal.getLogin() + "'");
	}
	
	// Marks a customer as authorized again: the SMS code becomes '0000' and the last validation
	// date becomes now, with an IDENTIFY log entry, then the change is saved and audited. The
	// clone is taken before the permission check, but nothing is changed until the check passes.
	@RequestMapping(value = "/customers/restorecode", method = RequestMethod.POST)
	@ResponseBody
	public void restorecode(@RequestParam("id") String id) throws Exception {
		final WebInterfaceUser principal = SecurityUtils.getPrincipal();
		Customer customer = customerManager.find(id);
		if (customer == null)
			throw new Exception("Пользователь не найден");
		
        NamedDocument oldCustomer = customer.clone();

		if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER && !principal.getLogin().equals(customer.getOwner()))
			throw new WnamException("Недостаточно прав для данной операции");
		customer.setSmsCode("0000");
		customer.setLastValidateDate(System.currentTimeMillis());
		customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, null, customer.getPhone() + " is restored by '" + principal.getLogin() + "' from IP=" + principal.getLastIp());
		
		customerManager.update(customer);
		
		log.debug("Authorization code for MAC=" + customer.getMac() + ", phone=" + customer.getPhone() + " is restored by '" + principal.getLogin() + "'");
        auditManager.updateEvent(principal, oldCustomer, customer);
	}

	// Mass version of resetcode that returns how many customers were reset. Type 0 selects
	// customers without a phone, type 1 those whose last validation is older than the given number
	// of days, and type 2 those whose last internet use is older. Customers whose validation date
	// is already -1 are skipped by every type, and any other type resets nobody because the
	// compared time stays Long.MAX_VALUE.
	@RequestMapping(value = "/customers/resetauth", method = RequestMethod.POST)
	@ResponseBody
	public int resetAuth(@RequestParam("type") int type,
						   @RequestParam("day") int day) throws Exception {
		int count = 0;
		WebInterfaceUser principal = SecurityUtils.getPrincipal();

		if (type == 0) { // все, у кого не указан телефон
			for (Customer customer : customerManager.findAll()) {
				// && binds tighter than ||, so a customer is skipped when it has a non-empty phone
				// or when it is already reset.
				if (customer.getPhone() != null && !customer.getPhone().isEmpty() || customer.getLastValidateDate() == -1)
					continue;
				
				customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, customer.getPhone() + " is reset by '" + principal.getLogin() + "' (mass, type=" + type + ") from IP=" + principal.getLastIp());
				updateCustomerAuth(customer, principal);
				count++;
			}
		} else {
			// The cutoff is now minus the given days; day=30 subtracts 2,592,000,000 ms, kept in
			// long arithmetic by the 86400000l literal.
			long time = System.currentTimeMillis() - 86400000l * day;
			for (Customer customer : customerManager.findAll()) {
				long c = Long.MAX_VALUE;
				if (type == 1) { // не проходили авторизацию
					// A validation date of 0 means never validated, so the creation date stands in
					// for it.
					c = customer.getLastValidateDate() == 0 ? customer.getCreateDate() : customer.getLastValidateDate();
				} else if (type == 2) { // не пользовались доступом в Интернет
					c = customer.getLastUseDate();
				}
				if (c < time && customer.getLastValidateDate() != -1) {
					customer.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, customer.getPhone() + " is reset by '" + principal.getLogin() + "' (mass, type=" + type + ") from IP=" + principal.getLastIp());					
					updateCustomerAuth(customer, principal);
					count++;
				}
			}
		}
		
		return count;
	}

	// Shared reset step: clones the customer for the audit, clears the SMS code and sets the
	// validation date to -1, which resetAuth treats as already reset, then saves and audits.
	private void updateCustomerAuth(Customer customer, WebInterfaceUser principal) {
		NamedDocument oldCustomer = customer.clone();
		customer.setSmsCode("");
		customer.setLastValidateDate(-1);

		customerManager.update(customer);
		
        auditManager.updateEvent(principal, oldCustomer, customer);
	}
	
	// Manual changes to paid access, allowed only with the pay license. Action 1 extends
	// paid-until by a count of units, action 0 clears it, and action 2 overwrites the volume
	// limits; each of these writes a zero-amount PaymentStat recording who did what. An unknown id
	// is ignored silently, and any other action or a missing number still saves the payment data,
	// creating it if absent.
	@RequestMapping(value = "/customers/updatepay", method = RequestMethod.POST)
	@ResponseBody
	public void updatePay(@RequestParam("action") int action, 
			@RequestParam("units") String units, 
			@RequestParam("time") Integer time, 
			@RequestParam("id") String id, 
			@RequestParam("tr_rx") Integer tr_rx, 
			@RequestParam("tr_tx") Integer tr_tx) throws Exception {

		if (!licenseManager.isEnabled("pay")) {
			throw new WnamException("Использование механизмов платного доступа требует приобретения соответствующей лицензии.");
		}

		Customer cust = customerManager.find(id);
		
		if (cust != null) {
			
			NamedDocument oldCustomer = cust.clone();
			
			PaymentData pd = cust.getPayment();
			long now = System.currentTimeMillis();
			
			WebInterfaceUser principal = SecurityUtils.getPrincipal();
			
			// A customer without payment data gets a fresh record whose last payment time is now.
			if (pd == null) {
				pd = new PaymentData();
				pd.setLastPaymentTime(now);
			}
			
			if (action == 1 && time != null) {
				Calendar c = Calendar.getInstance();
				// Extension starts from the stored paid-until when it is positive, otherwise from
				// now. Example: units DAY and time 3 with no paid-until yields now plus three
				// days; an unrecognised unit leaves the time unchanged, though the statistic is
				// still written.
				c.setTimeInMillis(pd.getPaidUntil() > 0 ? pd.getPaidUntil() : now);
				switch (units) {
				case "MINUTE":
					c.add(Calendar.MINUTE, time);
					break;
				case "HOUR":
					c.add(Calendar.HOUR, time);
					break;
				case "DAY":
					c.add(Calendar.DAY_OF_MONTH, time);
					break;
				case "MONTH":
					c.add(Calendar.MONTH, time);
					break;
				}
				
				// The statistic carries a zero amount and ids that encode the operator login and
				// the unit and count, such as the order id 'AddTime-DAY-3'.
				PaymentStat ps = new PaymentStat();
				ps.setAmount(0D);
				ps.setCustomerId(cust.getId());
				ps.setInvoiceId("AddBy-" + principal.getLogin());
				ps.setOrderId("AddTime-" + units + "-" + time);
				ps.setPhone(cust.getPhone());
				ps.setTime(now);
				paymentStatManager.update(ps);				
				
				pd.setPaidUntil(c.getTimeInMillis());
				
			} else if (action == 0){
				PaymentStat ps = new PaymentStat();
				ps.setAmount(0D);
				ps.setCustomerId(cust.getId());
				ps.setInvoiceId("ClearBy-" + principal.getLogin());
				ps.setPhone(cust.getPhone());
				ps.setTime(now);
				paymentStatManager.update(ps);
				
				// A paid-until of zero means no paid time, matching the positivity test used when
				// extending.
				pd.setPaidUntil(0);
				
			} else if (action == 2 && tr_rx != null && tr_tx != null) {
				
				log.debug("updatePay fixVolume RX " + pd.getVolumeLimitRx() + " to " + tr_rx + ", TX " + pd.getVolumeLimitTx() + " to " + tr_tx);
				pd.setVolumeLimitRx(tr_rx);
				pd.setVolumeLimitTx(tr_tx);
				
				PaymentStat ps = new PaymentStat();
				ps.setAmount(0D);
				ps.setCustomerId(cust.getId());
				ps.setInvoiceId("UpdateBy-" + principal.getLogin());
				ps.setOrderId("UpdateVolume-RX=" + tr_rx + "-TX=" + tr_tx);
				ps.setPhone(cust.getPhone());
				ps.setTime(now);
				paymentStatManager.update(ps);			
			}
			
			
			// The payment data is set on the customer again because it may be the newly created
			// record.
			cust.setPayment(pd);
			customerManager.update(cust);
			auditManager.updateEvent(principal, oldCustomer, cust);
		}

	}

	@Override
	protected String[] getFields() {
		return FIELDS;
	}

	protected String getPageName() {
		return "customers";
	}

	// Uses the plain paged find when there is neither search text nor any criteria, and the
	// filtered findLike otherwise.
	private Page<Customer> loadPage(String globalSearchField, Map<String, Object> params, Pageable page) {
		if ((globalSearchField == null || globalSearchField.isEmpty()) && params.isEmpty())
			return customerManager.find(page);
		else {
			return customerManager.findLike(globalSearchField, params, page);
		}
	}

	// Shows the manual creation form after rejecting site owners and client managers who are
	// barred from editing customers.
	@RequestMapping(value = "/customers_add", method = RequestMethod.GET)
	public String add() throws WnamException {
		getEnabledUser();
		return "customers_add";
	}

	// Creates one customer from the manual form with SMS code MAN, after the same license and cap
	// checks as update. A MAC that does not normalize to a valid address becomes the all-zero MAC,
	// which this method treats as a customer without a bound device, requiring a phone or login
	// instead.
	@RequestMapping(value = "/customers_add", method = RequestMethod.POST)
	public String addP(Customer cust, @RequestParam(required = false) String block_when) throws WnamException {

		getEnabledUser();
		
		if (!licenseManager.isValid()) {
			throw new WnamException("Лицензия не установлена или не действительна");
		}

		int maxc = licenseManager.numEnabled("customers");
		if (maxc != 0 && maxc <= customerManager.getCount()) {
			licenseManager.setOverlimit(OverlimitLicense.CUSTOMERS);
			throw new WnamException("Превышено лизензируемое ограничение. Максимальное число пользователей в системе: "
					+ maxc);
		}
		if (maxc != 0 && maxc > customerManager.getCount()) {
			licenseManager.removeOverlimit(OverlimitLicense.CUSTOMERS);
		}

		// The duplicate check uses the MAC exactly as submitted, before normalization, and allows
		// repeats of the all-zero MAC.
		if (cust.getMac() != null) {
			Customer c = customerManager.findByMac(cust.getMac());
			if (!"00:00:00:00:00:00".equals(cust.getMac()) && c != null) {
				throw new WnamException("Пользователь с таким МАС-адресом устройства уже существует");
			}
		}

		long now = System.currentTimeMillis();

		cust.setSmsCode("MAN");

		// The stored MAC is the normalized form in upper case.
		String mac = Utils.macAddressNormalize(cust.getMac());
		if (!Utils.isMac(mac))
			mac = "00:00:00:00:00:00";
		cust.setMac(mac.toUpperCase());

		// A new ObjectId in hex form becomes the id before the first save.
		cust.setId(new ObjectId().toHexString());

		// Deviceless customers are never ad-free, while customers bound to a real MAC get one
		// allowed device.
		if (mac.equals("00:00:00:00:00:00")) {
			cust.setNoad(false);
			if ("".equals(cust.getPhone()) && "".equals(cust.getAdLogin())) {
				throw new WnamException("Обязательно укажите номер телефона или логин");
			}
		} else {
			cust.setAllowed_devices(1);
		}

		// A login without a password is rejected; when both are empty strings they become null so
		// no empty credentials are stored.
		if (!"".equals(cust.getAdLogin()) && "".equals(cust.getPassword())) {
			throw new WnamException("Если указан логин, должен быть назначен и пароль");
		}

		if ("".equals(cust.getAdLogin()) && "".equals(cust.getPassword())) {
			cust.setAdLogin(null);
			cust.setPassword(null);
		}

		WebInterfaceUser principal = SecurityUtils.getPrincipal();
		
		String w = "Создан: " + principal.getLogin() + ", " + DateUtils.dtf(now);
		// block_when is the number of hours until a scheduled block, and 0 also blocks
		// indefinitely right away. Example: 2 gives a block time of now plus 7,200,000 ms.
		if (!"".equals(block_when)) {
			int j = Utils.parseInt(block_when);
			ProfileStatus ps = new ProfileStatus();
			ps.setWhen(now + 60l * 60l * 1000l * j);
			if (j == 0) {
				ps.setUntil(-1);
				ps.setWho(principal.getLogin());
			}
			cust.setBlock(ps);
		}
		// The creator line is appended to any note the form supplied, or becomes the whole note
		// when none was given.
		cust.setNote("".equals(cust.getNote()) ? w : cust.getNote() + "\n" + w);

		cust.setCreateDate(now);

		// Customers created by site owners or client managers are owned by them, which the
		// ownership checks elsewhere rely on.
		if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
			cust.setOwner(principal.getLogin());
		}
		
		cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, null, "Manually created by: " + principal.getLogin());
		
		customerManager.update(cust);
		auditManager.createEvent(principal, cust);
		
		// Site owners and client managers return to the list page, other roles to the main
		// customers page.
		if (principal.getRole() != WebInterfaceUser.Role.SITEOWNER && principal.getRole() != WebInterfaceUser.Role.CLIENTMANAGER) {
			return "redirect:" + getPageName();
		} else {
			return "redirect:customers_bwl";
		}

	}

	// Legacy voucher form: draws codes in the configured format until one is not already used as
	// any customer's phone, since voucher codes are stored in the phone field.
	@Deprecated
	@RequestMapping(value = "/voucher_add", method = RequestMethod.GET)
	public String voucher(ModelMap model) {
		String fmt = settingsManager.find().getVoucherFormat();
		
		String code;
		do {
			code = Utils.generateVoucherCode(fmt);
		} while (customerManager.findByPhone(code) != null);
		
		model.addAttribute("code", code);
		
		return "voucher_add";
	}
	
	// Legacy bulk voucher creation: makes amount deviceless customers with SMS code VOUCHER, each
	// code stored as its phone and counted as validated at creation. The amount must be between 1
	// and 100 and must fit under the license cap together with the existing customers.
	@Deprecated
	@RequestMapping(value = "/voucher_add", method = RequestMethod.POST)
	public String voucherAdd(ModelMap model,
			@RequestParam String code,
			@RequestParam int amount,
			@RequestParam String name,
			@RequestParam(required = false) String note,
			@RequestParam(required = false) String block_when,
			@RequestParam(required = false) int allowed_devices
			) throws WnamException{

		WebInterfaceUser principal = SecurityUtils.getPrincipal();
		
		int maxc = licenseManager.numEnabled("customers");
		if (amount < 1 || amount > 100) 
			throw new WnamException("Некорректное количество ваучеров для выписывания");

		if (!licenseManager.isValid()) {
			throw new WnamException("Лицензия не установлена или не действительна");
		}

		// Example: a cap of 500, 450 customers and an amount of 60 gives 510, which exceeds the
		// cap and fails; a cap of 0 skips the check.
		if (maxc != 0 && maxc < customerManager.getCount() + amount) {
			throw new WnamException("Превышено лизензируемое ограничение. Максимальное число пользователей в системе: "
					+ maxc);
		}
		
		long now = System.currentTimeMillis();
		Customer cust;
		
		String fmt = settingsManager.find().getVoucherFormat();
		
		List<String> codes = new LinkedList<>();
		
		for (int i = 1; i <= amount; i++) {
			cust = new Customer();
			cust.setMac("00:00:00:00:00:00");
			
			// With several vouchers each gets a fresh unique code and the login 'name code'; a
			// single voucher uses the code submitted from the form and the bare name.
			if (amount > 1) {
				do {
					code = Utils.generateVoucherCode(fmt);
				} while (customerManager.findByPhone(code) != null);
				
				cust.setLogin(name + " " + code);
				
			} else {
				cust.setLogin(name);
			}
			
			codes.add(code);
			cust.setPhone(code);
			cust.setSmsCode("VOUCHER");

			cust.setId(new ObjectId().toHexString());
			cust.setAllowed_devices(allowed_devices);

			
			String w = "Создан: " + principal.getLogin() + ", " + DateUtils.dtf(now);
			// Here block_when sets the validation expiry in hours rather than a block time; with 0
			// the voucher is also blocked indefinitely, and for other values an empty
			// ProfileStatus is still stored as the block.
			if (!"".equals(block_when)) {
				int j = Utils.parseInt(block_when);
				ProfileStatus ps = new ProfileStatus();
				cust.setValidationExpiresDate(now + 60l * 60l * 1000l * j);
				if (j == 0) {
					ps.setUntil(-1);
					ps.setWho(principal.getLogin());
				}
				cust.setBlock(ps);
			}
			cust.setNote("".equals(note) ? w : note + "\n" + w);

			cust.setCreateDate(now);
			cust.setLastUseDate(0L);
			// The validation date is set to now so the voucher customer starts out authorized.
			cust.setLastValidateDate(now);
			
			cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, null, code + " voucher, " + w);

			customerManager.update(cust);
			auditManager.createEvent(principal, cust);
		}
		
		// Several vouchers reopen the form with the generated codes listed; a single voucher
		// redirects by role instead.
		if (amount > 1) {
			
			model.addAttribute("generated_codes", codes);
			return "voucher_add";
			
		} else {
			if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER) {
				return "redirect:main";
			} else {
				return "redirect:" + getPageName();
			}
		}
	}

	// Only white and black open the list page for that colour; any other value falls back to the
	// combined list page.
	@RequestMapping(value = "/customers_list", method = RequestMethod.GET)
	public String list(ModelMap model, @RequestParam String color) {
		if ("white".equals(color) || "black".equals(color)) {
			model.addAttribute("color", color);
			return "customers_list";
		} else {
			return "customers_bwl";
		}
	}

	// First step of list import. The first line is a header split on tab, semicolon or comma, and
	// each later row starts with either a MAC or a username. MAC rows are collected into a preview
	// map keyed by MAC, so a repeated MAC keeps the last row at the first row's position. The
	// preview message and the parsed rows go into the HTTP session for confirmUpload.
	@RequestMapping(value = "/customers_list/add", method = RequestMethod.POST)
	public String handleDocumentUpload(
			HttpSession session, 
			ModelMap model, 
			@RequestParam("file") MultipartFile file,
			@RequestParam String color,
			@RequestParam String listType,
			@RequestParam(required = false) String block_when,
			@RequestParam(required = false) boolean noad) throws WnamException {

		WebInterfaceUser principal = getEnabledUser();

		if (file == null || file.getSize() == 0) {
			throw new WnamException("Некорректный файл");
		}
		
		boolean isIncremental = false;
		if ("incremental".equals(listType)) 
			isIncremental = true;

		Map<String, Customer> list = new LinkedHashMap<>();
		long now = System.currentTimeMillis();
		String mac, name, phone, username, password;
		
		if (!StringUtils.isEmpty(color))
			color = Utils.removeHtmlSymbols(color);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
			String line = br.readLine();
			String data[], header[];
			header = line.split("[\t;,]");

			// вторым полем заголовка может быть указан признак multi
			boolean multi = false;
			// The multi flag is only written to the debug log below; it does not change how rows
			// are stored.
			if (header.length > 1 && "multi".equals(header[1]))
				multi = true;
			
			while ((line = br.readLine()) != null) {
				data = line.split("[\t;,]");

				if (data.length < 1) {
					continue;
				}

				mac = Utils.macAddressNormalize(data[0]);
				mac = mac.toUpperCase();
				// Rows whose first field is not a MAC are username, password and name login rows.
				// They are handled only for the white list and, unlike MAC rows, are written at
				// once rather than waiting for confirmation.
				if (!Utils.isMac(mac)) {

					username = data[0];
					password = data.length >= 2 ? data[1] : null;

					// Without a third field the name joins the header's first field, the username
					// and the password with underscores, giving 'guests_anna_secret'; a row with
					// only a username has a null password and is skipped.
					name = data.length >= 3 ? data[2] : header[0] + "_" + username + "_" + password;

					if (username == null || password == null || name == null) {
						continue;
					}

					if ("white".equals(color)) {
						// An existing deviceless customer with that login is updated and audited
						// as an update; otherwise a new one is created and audited as a creation.
						Customer cust = customerManager.findByAdLoginNoMac(username);

                        boolean newcust = false;
                        NamedDocument oldCustomer = null;

                        if (cust == null) {
							cust = new Customer();
                            newcust = true;
							cust.setId(new ObjectId().toHexString());
						} else
                            oldCustomer = cust.clone();

                        cust.setLogin(name);
						cust.setAdLogin(username);
						cust.setPassword(password);
						cust.setMac("00:00:00:00:00:00");
						cust.setCreateDate(now);
						cust.setNote("Импортирован: " + principal.getLogin() + ", пользователь: " + name);
						cust.setSmsCode("WL");

						if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
							cust.setOwner(principal.getLogin());
						}
						
						cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, null, cust.getNote());

                        log.debug("import WL new=" + newcust + ", username='" + username + "', name='" + name + "', multi=" + multi);
						
                        customerManager.update(cust);

                        if (oldCustomer == null)
                            auditManager.createEvent(principal, cust);
                        else
                            auditManager.updateEvent(principal, oldCustomer, cust);
					}

					continue;
				}

				// Missing phone and name fields become empty strings so the length checks below do
				// not fail.
				phone = data.length >= 2 ? data[1] : "";
				name = data.length >= 3 ? data[2] : "";

				// && binds tighter than ||, so white rows need a phone of at least 11 characters
				// that parses to a positive number while black rows are accepted with any phone;
				// white with '79161234567' passes, white with '12345' is dropped.
				if ("white".equals(color) && phone.length() >= 11 && Utils.parseLong(phone) > 0 || "black".equals(color)) {
					
					Customer cust = new Customer();
					// A name of one character or less falls back to the MAC as the login.
					cust.setLogin(name.length() > 1 ? name : mac);
					cust.setMac(mac);
					cust.setCreateDate(now);
					cust.setPhone(phone);
					if (noad)
						cust.setNoad(noad);

					ProfileStatus block = new ProfileStatus();
					block.setWho(principal.getLogin());

					if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
						cust.setOwner(principal.getLogin());
					}
					
					cust.setNote("Импортирован: " + principal.getLogin() + ", пользователь: " + name + " " + DateUtils.dtf(now));
					cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, null, principal.getLogin());
					
					// Black rows are blocked indefinitely with code BL. White rows follow
					// block_when: 0 blocks at once with code BL and a reset validation date, any
					// other hour count schedules a block and keeps WL, and an absent value gives a
					// plain WL entry.
					if ("black".equals(color)) {
						block.setUntil(-1);
						cust.setSmsCode("BL");
						cust.setBlock(block);						
					} else {
						if (Utils.isData(block_when)) {
							int j = Utils.parseInt(block_when);
							block.setWhen(now + 60l * 60l * 1000l * j);
							
							if (j == 0) {
								block.setUntil(-1);
								cust.setNote(cust.getNote() + "\nБлокирован: " + DateUtils.dtf(now + 60l * 60l * 1000l * j) + " (сразу)");
								cust.setLastValidateDate(-1);
								cust.setSmsCode("BL");
							} else {
								cust.setNote(cust.getNote() + "\nБудет блокирован: " + DateUtils.dtf(now + 60l * 60l * 1000l * j));
								cust.setSmsCode("WL");
							}
							
							cust.setBlock(block);
						} else {
							cust.setSmsCode("WL");
						}
					}
					
					list.put(mac, cust);
				}

			}
		} catch (Exception x) {
			// Any parse or storage failure, including one from the immediate login-row writes, is
			// reported as an incorrect file; login rows written before the failure stay written.
			x.printStackTrace();
			log.error(x.getMessage());
			throw new WnamException("Некорректный файл");
		}

		// The preview counts only the MAC rows collected in the map, restricted to the principal's
		// own customers where ownership applies.
		String confirmMessage = calcUpdatedCustomers(color, isIncremental, list, principal.getLogin());
		
		UploadData uploadData = new UploadData();
		uploadData.color = color;
		uploadData.isIncremental = isIncremental;
		uploadData.list = list.values();
		
		// With nothing to change, the transparent colour marks the stored upload so confirmUpload
		// will not apply it.
		if (confirmMessage == null) {
			confirmMessage = "Нет записей для изменения";
			uploadData.color = "transparent";
		}
		
		session.setAttribute("uploadData", uploadData);
		
		
		model.addAttribute("confirmMessage", confirmMessage);
		model.addAttribute("color", color);

		return "customers_list";
	}

	// Second step of import. The session upload is removed before anything else, so it is applied
	// at most once, and only when confirmed, present and not marked transparent. A DependException
	// during the apply is logged and the user is redirected anyway.
	@RequestMapping(value = "/customers_list/confirm", method = RequestMethod.POST)
	public String confirmUpload(HttpSession session, @RequestParam("confirm") Boolean confirm) throws WnamException {
		UploadData data = (UploadData) session.getAttribute("uploadData");
		
		WebInterfaceUser principal = SecurityUtils.getPrincipal();
		session.removeAttribute("uploadData");
		
		if (confirm != null && confirm && data != null && !"transparent".equals(data.color)) {
			try {
				updateCustomerList(data.color, data.isIncremental, data.list, principal);
			} catch (DependException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER) {
			return "redirect:../customers_bwl";
		} else {
			return "redirect:../" + getPageName();
		}
	}
	
	// Builds the preview message without changing anything. Incremental uploads count each row as
	// created or updated by whether its MAC exists. Full uploads also count as deleted the
	// existing customers with the list's code, BL or WL, whose MAC is absent from the upload,
	// limited to the principal's own when the principal string is non-empty. Returns null when all
	// counts are zero.
	private String calcUpdatedCustomers(String color, boolean isIncremental, Map<String, Customer> list, String principal) {

		int cust_upd = 0, cust_created = 0, cust_deleted = 0;
		
		if (isIncremental) {
			for (Customer cust : list.values()) {
				if (customerManager.findByMac(cust.getMac()) == null) {
					cust_created++;
				} else {
					cust_upd++;
				}
			}
		} else {
			String code = "black".equals(color) ? "BL" : "WL";
			
			for (Customer c : customerManager.findAll()) {
				if (Utils.isData(c.getSmsCode())
						&& c.getSmsCode().equals(code) 						
						&& (!Utils.isData(principal) || principal.equals(c.getOwner()))
				) {
					boolean in_list = false;
					for (Customer c2 : list.values()) {
						if (c2.getMac().equals(c.getMac())) {
							in_list = true;
							break;
						}		
					}
						
					if (!in_list)
						cust_deleted++;
				}
			}
									
			for (Customer c : list.values()) {
				if (customerManager.findByMac(c.getMac()) == null) {
					cust_created++;
				} else {
					cust_upd++;
				}
			}
		}
		
		// Example: 5 rows, 2 new and 3 existing, with 1 missing, gives 'Прочитано 5 записей, будет
		// добавлено 2, обновлено 3, удалено 1'; commas appear only between parts that are present.
		if (cust_upd > 0 || cust_created > 0 || cust_deleted > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("Прочитано ").append(list.size()).append(" записей,");
			if (cust_created > 0)
				builder.append(" будет добавлено ").append(cust_created);
			if (cust_upd > 0) {
				if (cust_created > 0)
					builder.append(",");
				builder.append(" обновлено ").append(cust_upd);
			}
			if (cust_deleted > 0) {
				if ((cust_created + cust_upd) > 0)
					builder.append(",");
				builder.append(" удалено ").append(cust_deleted);
			}
			return builder.toString();
		}
		return null;
	}

	// Applies a confirmed upload. Incremental mode creates rows with unknown MACs and merges the
	// others into the existing customers. Full mode also treats as removed every visible existing
	// customer carrying the list's code but absent from the upload; visible means it has no owner,
	// the principal has no login, or the owner is the principal.
	private void updateCustomerList(String color, boolean isIncremental, Collection<Customer> list, WebInterfaceUser principal) throws DependException {
		boolean debug = true;

		if (isIncremental) {
			Customer c2;
			for (Customer cust : list) {
				
				c2 = customerManager.findByMac(cust.getMac());
				if (c2 == null) {
					if (debug)
						log.debug("ucl inc create mac {}", cust.getMac());
					
					customerManager.create(cust);
					
					auditManager.createEvent(principal, cust);
					
				} else {
					NamedDocument oldCustomer = c2.clone();
					c2 = updateImportedCustomer(c2, cust, principal.getLogin());
					if (debug)
						log.debug("ucl inc update mac {} {}", c2.getMac(), c2.getId());

					customerManager.update(c2);
					
					auditManager.updateEvent(principal, oldCustomer, c2);
				}
			}
		} else {
			String code = "black".equals(color) ? "BL" : "WL";
			List<Customer> to_delete = new LinkedList<>();
			List<Customer> to_update = new LinkedList<>();
			
			// записи из списка, которые нужно создать; найденные в базе из карты убираются
			HashMap<String, Customer> map = new HashMap<>(list.size());
			for (Customer c : list) {
				map.put(c.getMac(), c);
			}

			boolean in_list;
			for (Customer c : customerManager.findAll()) {
				if ((!Utils.isData(c.getOwner()) || !Utils.isData(principal.getLogin())
						|| principal.getLogin().equals(c.getOwner()))) {
					in_list = false;

					// A match merges the upload row into the stored customer and drops the row
					// from the creation map, so only unmatched rows remain to be created.
					for (Customer c2 : list) {
						if (c2.getMac().equals(c.getMac())) {
							in_list = true;
							to_update.add(updateImportedCustomer(c, c2, principal.getLogin()));
							map.remove(c2.getMac());
							break;
						}
					}
					if (!in_list) {
						if (Utils.isData(c.getSmsCode()) && c.getSmsCode().equals(code)) {
							map.remove(c.getMac());
							to_delete.add(c);
						}
					}
				}
			}

			if (debug)
				log.debug("ucl sizes: list {} map {} to_update {} to_delete {}", list.size(), map.size(),
						to_update.size(), to_delete.size());
			
			Page<Session> e;
			for (Customer c : to_delete) {
				// A one-element page is enough to learn from its total count whether any session
				// exists for the MAC.
				e = sessionManager.findByMac(c.getMac(), PageRequest.of(0, 1));
				if (e.getTotalElements() > 0) { 
					// у пользователя есть сессии: запись не удаляется, а переводится в чёрный список
					NamedDocument oldCustomer = c.clone();
					
					c.setSmsCode("BL");
					c.setLastValidateDate(-1);
					c.addLogEntry(CustomerLogEvent.CustomerLogEventType.RESET, null, "Uploaded joined whitelist w/missing by " + principal.getLogin());
									
					if (debug)
						log.debug("ucl blacklist mac {} {}", c.getMac(), c.getId());
					customerManager.update(c);
					
					auditManager.updateEvent(principal, oldCustomer, c);
					
				} else {
					if (debug)
						log.debug("ucl remove mac {} {}", c.getMac(), c.getId());
					customerManager.remove(c);
					
					auditManager.deleteEvent(principal, c);
				}
			}
			for (Customer c : to_update) {
				if (debug)
					log.debug("ucl update mac {} {}", c.getMac(), c.getId());

				// The before-image is read from storage again because the customer in to_update
				// was already changed in place by updateImportedCustomer.
				Customer oldCustomer = customerManager.find(c.getId());
				customerManager.update(c);
				
				auditManager.updateEvent(principal, oldCustomer, c);
			}
			// Whatever is left in the map matched no stored customer and is created as new.
			for (Customer c : map.values()) {
				log.debug("ucl create mac {}", c.getMac());

				customerManager.create(c);
				
				auditManager.createEvent(principal, c);
			}
		}
	}

	// Copies the imported row's login, code, block, note, owner and ad flag onto the stored
	// customer, keeps the stored phone when the row has none, appends an IMPORT log entry and
	// returns the same stored object.
	private Customer updateImportedCustomer(Customer nc, Customer oc, String owner) {
		nc.setLogin(oc.getLogin());
		nc.setSmsCode(oc.getSmsCode());
		nc.setBlock(oc.getBlock());
		
		if (Utils.isData(oc.getPhone()))
			nc.setPhone(oc.getPhone());
		nc.setNote(oc.getNote());
		nc.setOwner(oc.getOwner());
		nc.setNoad(oc.isNoad());
		
		nc.addLogEntry(CustomerLogEvent.CustomerLogEventType.IMPORT, null, "import/update by " + owner);
		return nc;
	}
	
	// Parsed upload kept in the HTTP session between the preview and the confirm request; the
	// colour transparent marks an upload with nothing to apply.
	private static final class UploadData {
		String color;
		boolean isIncremental;
		Collection<Customer> list;
	}

	// Roles other than site owner and client manager get the ids of all site-owner users for
	// choosing an owner; site owners and client managers only get their own login.
	@RequestMapping(value = "/customers_bwl", method = RequestMethod.GET)
	public String bwlG(ModelMap model) throws WnamException {
		WebInterfaceUser principal = SecurityUtils.getPrincipal();
		
		if (principal.getRole() != WebInterfaceUser.Role.SITEOWNER && principal.getRole() != WebInterfaceUser.Role.CLIENTMANAGER) {
			Collection<WebInterfaceUser> users = userManager.findByRole(WebInterfaceUser.Role.SITEOWNER);
			Collection<String> userList = new ArrayList<>();
			
			for (WebInterfaceUser user : users) {
				userList.add(user.getId());
			}
			
			model.put("owners", userList);
		} else {
			model.put("webui_owner", principal.getLogin());
		}
		
		return "customers_bwl";
	}


	// Returns the current user, refusing site owners and client managers whose account disables
	// customer editing; other roles always pass.
	private WebInterfaceUser getEnabledUser() throws WnamException {
		WebInterfaceUser principal = getWebInterfaceUser();
		if ((principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) && principal.isDisableEditCustomer())
			throw new WnamException(WnamException.ACCESS_DENIED);
		
		return principal;
	}
}
