/*
 * Finds or creates portal customers keyed by device MAC and stamps identification data on them. A
 * new record first passes a license check in the private four-argument createCustomer, which
 * writes a CP-ADD-CUST service log entry and returns an unsaved Customer. The private addCustomer
 * then fills in login, phone, code, dates and profile status and saves through
 * customerManager.update. The public entry points differ in whether an existing customer is
 * refilled (addCustomer) or returned untouched (createCustomer), and they turn a null from the
 * license check or the save into a ResponseException with the limit message.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomerHandler {
	
	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private LicenseManager licenseManager;
	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;

	/**
	 * Message used for every ResponseException raised when no customer could be created or saved.
	 */
	static final String CUSTOMER_LIMIT_EXCEED = "Доступ запрещён из-за превышения лимита на число пользователей в системе";

	/** Returns the existing customer for the connection's MAC or creates a new one
	 * @param ci
	 * @param phone
	 * @param smsCode
	 * @param userAgent
	 * @param setNoAd
	 * @return existing or newly created customer
	 * @throws ResponseException if no additional licenses available
	 */
	Customer createCustomer(ConnectionInfo ci, String phone, String smsCode, String userAgent, boolean setNoAd) throws ResponseException {
		// An existing customer is returned as is; phone, smsCode, userAgent and setNoAd are
		// applied only to a newly created one.
		Customer cust = customerManager.findByMac(ci.getMac());
		if (cust == null) {
			cust = createCustomer(ci.getMac(), ci.getIp(), phone, smsCode, ci.getEmail(), ci.getFio(), ci.getServer(), userAgent, ci.getLang(), setNoAd, ci.getSite());
			if (cust == null)
				throw new ResponseException(CUSTOMER_LIMIT_EXCEED, false);
		}
		return cust;
	}
	
	/**
	 * Takes the phone and SMS code from the connection itself rather than from arguments.
	 */
	Customer addCustomerCi(ConnectionInfo ci, String user_agent, boolean setNoAd) throws ResponseException {
		return addCustomer(ci.getMac(), ci.getIp(), ci.getPhone(), ci.getCode(), ci.getEmail(), ci.getFio(), ci.getServer(), user_agent, ci.getLang(), setNoAd, ci.getSite());
	}
	
	Customer addCustomer(String mac, String ip, String phone, String smscode, String email, String fio, String server_name, String user_agent, String lang, boolean setNoAd, String site) throws ResponseException {
		Customer cust = customerManager.findByMac(mac);
		if (cust == null) {
			cust = createCustomer(mac, ip, phone, server_name);
			if (cust == null)
				throw new ResponseException(CUSTOMER_LIMIT_EXCEED, false);
		}
		// Runs for existing and new customers alike, so a returning device gets its identification
		// data overwritten on each call.
		cust = addCustomer(cust, mac, ip, phone, smscode, email, fio, user_agent, lang, setNoAd, site);
		if (cust == null)
			throw new ResponseException(CUSTOMER_LIMIT_EXCEED, false);
		return cust;
	}
	
	private Customer addCustomer(Customer cust, String mac, String ip, String phone, String smscode, String email, String fio, String user_agent, String lang, boolean setNoAd, String site) {
		long now = System.currentTimeMillis();
		cust.setLogin(mac);
		cust.setPhone(phone);
		cust.setSmsCode(smscode);
		if (Utils.isData(email))
			cust.setEmail(email);
		if (Utils.isData(fio))
			cust.setFio(fio);
		cust.setLastUseDate(now);
		cust.setLastValidateDate(now);
		cust.setValidationExpiresDate(0l);
		cust.setIp(ip);
		cust.setLang(lang);
		if (user_agent != null && user_agent.length() > 0) {
			// abbreviate caps the note at 256 characters, ellipsis included.
			cust.setNote(StringUtils.abbreviate("User-Agent: " + user_agent, 256));
		}
		ProfileStatus ps = new ProfileStatus();
		if (setNoAd) {
			cust.setNoad(true);
			ps.setWho("VIP пользователь, " + DateUtils.dtf(System.currentTimeMillis()));
		}
		// A new ProfileStatus replaces the previous one on each call; only the setNoAd path
		// records who set it.
		cust.setBlock(ps);
		cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, site, "Phone " + phone + ", code " + smscode);
		
		// Callers treat a null result here as the limit failure.
		return customerManager.update(cust);
	}

	/** Creates a new customer and fills in its identification data
	 * @param mac
	 * @param phone
	 * @param server_name
	 * @return null if no additional licenses available
	 */
	Customer createCustomer(String mac, String ip, String phone, String smscode, String email, String fio,
			String server_name, String user_agent, String lang, boolean setNoAd, String site) {
		Customer cust = createCustomer(mac, ip, phone, server_name);
		if (cust == null) // no available licenses
			return null;
		return addCustomer(cust, mac, ip, phone, smscode, email, fio, user_agent, lang, setNoAd, site);
	}

	/**
	 * @param mac
	 * @param ip
	 * @param phone
	 * @param server_name
	 * @return null if no additional licenses available
	 */
	private Customer createCustomer(String mac, String ip, String phone, String server_name) {
		Properties pr = new WnamProperties();
		int maxc = licenseManager.numEnabled("customers");
		// An invalid license refuses creation without touching the overlimit flag.
		if (!licenseManager.isValid()) return null;
		// A limit of zero skips the count check. Otherwise creation fails only when the stored
		// count already exceeds the limit: with 10 licensed and 10 stored it proceeds and clears
		// the flag, and with 11 stored it sets the flag and returns null.
		if (maxc != 0 && maxc < customerManager.getCount()) {
			licenseManager.setOverlimit(OverlimitLicense.CUSTOMERS);
			return null;
		} else
			if (maxc != 0 && maxc >= customerManager.getCount())
				licenseManager.removeOverlimit(OverlimitLicense.CUSTOMERS);
		Customer cust = new Customer();
		cust.setMac(mac);
		cust.setIp(ip);
		cust.setCreateDate(System.currentTimeMillis());
		cust.setBalance(0d);
		pr.put("MAC", mac);
		pr.put("IP", ip);
		if (phone != null) pr.put("Phone", phone);
		// Server names that start with http are logged under a fixed vendor label instead.
		if (server_name.startsWith("http"))
			server_name = "Cisco_WLC";
		pr.put("Server", server_name);
		// The service log entry is written before the customer is saved, so it exists even if the
		// later update returns null.
		cmdServiceLogManager.create(new CmdServiceLog("CP-ADD-CUST", pr));
		return cust;
	}
	
	public void update(Customer cust) {
		customerManager.update(cust);
	}
	
	
	/** Returns customer instance from DB or throws ResponseException("Доступ запрещён...") if it is blocked
	 * @param mac
	 * @throws ResponseException
	 */
	public Customer findNotBlocked(String mac) throws ResponseException {
		// Returns the lookup result unchanged when it is not blocked.
		Customer cust = customerManager.findByMac(mac);
		if (customerManager.isCustomerBlocked(cust)) {
			throw new ResponseException("Доступ запрещён, учётная запись вашего устройства блокирована", false);
		}
		return cust;
	}
}
