/*
 * Answers the payment service's server-to-server check and aviso calls and the browser's success
 * and fail returns. Check and aviso both look up the pending PaymentTransaction stored under
 * customerNumber in TariffManager. They compare its amount with orderSumAmount, verify the
 * request's MD5 signature against the gateway password, and reply with an XML document carrying a
 * result code. A passing check keeps the transaction for at least 30 more seconds, so a later
 * aviso lookup can still find it. A passing aviso grants paid time, updates the customer, its
 * active session and the payment statistics, and writes a service log entry.
 */
package com.pelvora.wnam.web.api;

import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.paidaccess.PaymentGateway;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.BaseController;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/api")
public class YandexKassa extends BaseController {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Finds the ConnectionInfo of a browser returning to the success and fail pages.
	 */
	@Autowired
	private ConnectionInfoCache cic;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private PaymentStatManager paymentStatManager;

	@Autowired
	private TariffManager tariffManager;

	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;

	/**
	 * Application parameters; each check and aviso builds a fresh PaymentGateway from them to read
	 * the signing password.
	 */
	@Autowired
	private AppParameterManager environment;


	/**
	 * Code starts at "200" and stays there when no pending transaction exists for customerNumber.
	 * Otherwise it becomes "0" or "100" depending on whether the amounts match exactly. The
	 * signature check runs last, so a bad signature overrides both with "1".
	 */
	@RequestMapping(method=RequestMethod.POST, value="/yandex/check")
	public ResponseEntity yandexCheckOrder(HttpServletRequest request) {
		PaymentGateway pg = new PaymentGateway(environment);
		String invoiceId = request.getParameter("invoiceId");
		String shopId = request.getParameter("shopId");
		String customerNumber = request.getParameter("customerNumber");
		PaymentTransaction p = tariffManager.getByCustomer(customerNumber);
		String dt = DateUtils.getYandexDateTimeFormat().format(new Date(System.currentTimeMillis()));
		String code = "200";
		if (p != null) {
			if (p.getAmount() == Utils.parseDouble(request.getParameter("orderSumAmount"))) {
				code = "0"; // OK
			} else {
				code = "100"; // BAD
			}
			if (!verifyMD5(request, pg.getPassword())) {
				code = "1"; // BAD SIGNATURE
			}
		}
		// Attribute values are single-quoted, so xmlAttr escapes the echoed invoiceId and shopId
		// to keep request text inside its quotes; dt and code are produced by this method.
		String response = "<?xml version='1.0' encoding='UTF-8'?><checkOrderResponse performedDatetime='" + dt + "' code='" + code
				+ "' invoiceId='" + xmlAttr(invoiceId) + "' shopId='" + xmlAttr(shopId) + "'/>";
		log.debug("CHECK customerNumber=" + customerNumber + ", Payment=" + p + ", code=" + code);
		// p is non-null here because code only becomes "0" inside the null check. Expiry is pushed
		// to at least 30 s from now but never shortened: an expiry 10 s ahead becomes now+30000,
		// while one 5 min ahead stays as it is.
		if ("0".equals(code)) {
			p.setExpire(Math.max(System.currentTimeMillis() + 30000, p.getExpire()));
			tariffManager.addTransaction(customerNumber, p);
		}
		// Content length comes from the UTF-8 byte count, not the string length, since non-ASCII
		// characters in echoed attributes take several bytes.
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new  MediaType("application","xml"));
		byte[] data = response.getBytes(Charset.forName("UTF-8"));
		responseHeaders.setContentLength(data.length);
		return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Uses the same code rules as the check; only a "0" result changes any stored state.
	 */
	@RequestMapping(method=RequestMethod.POST, value="/yandex/aviso")
	public ResponseEntity yandexPaymentAviso(HttpServletRequest request) {
		PaymentGateway pg = new PaymentGateway(environment);
		String invoiceId = request.getParameter("invoiceId");
		String shopId = request.getParameter("shopId");
		String customerNumber = request.getParameter("customerNumber");
		PaymentTransaction trans = tariffManager.getByCustomer(customerNumber);
		String dt = DateUtils.getYandexDateTimeFormat().format(new Date(System.currentTimeMillis()));
		String code = "200";
		if (trans != null) {
			if (trans.getAmount() == Utils.parseDouble(request.getParameter("orderSumAmount"))) {
				code = "0"; // OK
			} else {
				code = "100"; // BAD
			}
			if (!verifyMD5(request, pg.getPassword())) {
				code = "1"; // BAD SIGNATURE
			}
		}
		String response = "<?xml version='1.0' encoding='UTF-8'?><paymentAvisoResponse performedDatetime='" + dt
				+ "' code='" + code + "' invoiceId='" + xmlAttr(invoiceId) + "' shopId='" + xmlAttr(shopId) + "'/>";
		if (code.equals("0")) {
			long now = System.currentTimeMillis();
			// Period counts hours. The long cast before multiplying keeps the product from
			// overflowing int: a period of 24 adds 86,400,000 ms to now.
			long paidUntil = now + ((long)trans.getPeriod())*60*60*1000;
			// Periods of 12 hours or less keep the transaction stored with paidUntil as its
			// expiry; longer ones remove it from TariffManager. Either way, paidUntil still feeds
			// the log and the customer record.
			if(trans.getPeriod() <=12) {
				trans.setExpire(paidUntil);
				tariffManager.addTransaction(customerNumber,trans);
			} else {
				tariffManager.removeTransaction(customerNumber);
			}
			Tariff tar = tariffManager.find(trans.getTariffId());
			String amount = request.getParameter("orderSumAmount");
			// Payment record written to the service log under type PAYMENT; Until is paidUntil in
			// the same date format as the XML reply.
			Properties paylog = new Properties();
			paylog.put("MAC",customerNumber);
			paylog.put("Phone",trans.getPhone());
			paylog.put("Site", trans.getSite());
			paylog.put("InvoiceId", invoiceId);
			paylog.put("OrderNumber", trans.getOrderId());
			paylog.put("Until", DateUtils.getYandexDateTimeFormat().format(new Date(paidUntil)));
			paylog.put("Amount", amount);
			cmdServiceLogManager.create(new CmdServiceLog("PAYMENT",paylog));
			log.debug("AVISO customerNumber=" + customerNumber + ", amount="+amount+", payment ID=" + invoiceId
					+ " for tariff '" + tar.getName() + "' until " + paidUntil + " (+ " + trans.getPeriod() + " hours)");
			Customer cust = customerManager.findByMac(customerNumber);
			// Resets the customer's payment attempt counter; the change is saved by
			// customerManager.update below, together with the payment data.
			cust.setPaymentAttempt(0);
			// Only an active session for the customer's MAC is marked paid; without one, the
			// customer record alone carries the payment.
			Session sess = sessionManager.findActiveByMac(cust.getMac());
			if (sess != null) {
				sess.setPaid(true);
				sessionManager.update(sess);
			}
			PaymentData pd = cust.getPayment();
			// A customer with no earlier payment gets a fresh PaymentData, which is then filled
			// and attached.
			if (pd == null) pd = new PaymentData();
			pd.setLastPaymentAmount(Utils.parseDouble(amount));
			pd.setLastPaymentInvoice(invoiceId);
			pd.setLastPaymentOrder(trans.getOrderId());
			pd.setLastPaymentTime(now);
			pd.setPaidUntil(paidUntil);
			pd.setPaidAtSite(trans.getSite());
			pd.setTariffElementId(trans.getTariffElementId());
			pd.setTariffId(trans.getTariffId());
			// Whether ads show during the paid period follows the tariff's VIP setting.
			pd.setShowAdv(tar.isVipShowAdv());
			cust.setPayment(pd);
			customerManager.update(cust);
			// Each successful aviso also stores a PaymentStat keyed by the customer's id, with the
			// amount parsed from the request rather than taken from the stored transaction.
			PaymentStat ps = new PaymentStat();
			ps.setAmount(Utils.parseDouble(amount));
			ps.setCustomerId(cust.getId());
			ps.setInvoiceId(invoiceId);
			ps.setOrderId(trans.getOrderId());
			ps.setPhone(cust.getPhone());
			ps.setSiteId(trans.getSite());
			ps.setTariffElementId(trans.getTariffElementId());
			ps.setTariffId(trans.getTariffId());
			ps.setTime(now);
			paymentStatManager.update(ps);
		}
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new  MediaType("application","xml"));
		byte[] data = response.getBytes(Charset.forName("UTF-8"));
		responseHeaders.setContentLength(data.length);
		return new ResponseEntity(data, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Browser return after a payment. It redirects with 302 to the destination in the
	 * ConnectionInfo found for this request, or answers 400 with no body when none is found.
	 */
	@RequestMapping(method=RequestMethod.GET, value="/yandex/success")
	public ResponseEntity yandexSuccess(HttpServletRequest request) {
		ConnectionInfo ci = cic.getCiFromRequest(request);
		log.debug("SUCCESS customerNumber=" + request.getParameter("customerNumber") +
				", orderNumber=" + request.getParameter("orderNumber") +
				", invoiceId=" + request.getParameter("invoiceId") +
				", shopDefaultUrl='" + request.getParameter("shopDefaultUrl") +
				"', CI=" + (ci != null ? "found" : "missing"));
		HttpHeaders responseHeaders = new HttpHeaders();
		if (ci != null) {
			responseHeaders.add("Location", ci.getDestination());
			return new ResponseEntity(null, responseHeaders, HttpStatus.FOUND);
		} else {
			return new ResponseEntity(null, responseHeaders, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Handles the failed-payment return exactly as yandexSuccess does; only the log prefix
	 * differs.
	 */
	@RequestMapping(method=RequestMethod.GET, value="/yandex/fail")
	public ResponseEntity yandexFail(HttpServletRequest request) {
		ConnectionInfo ci = cic.getCiFromRequest(request);
		log.debug("FAIL customerNumber=" + request.getParameter("customerNumber") +
				", orderNumber=" + request.getParameter("orderNumber") +
				", invoiceId=" + request.getParameter("invoiceId") +
				", shopDefaultUrl='" + request.getParameter("shopDefaultUrl") +
				"', CI=" + (ci != null ? "found" : "missing"));
		HttpHeaders responseHeaders = new HttpHeaders();
		if (ci != null) {
			responseHeaders.add("Location", ci.getDestination());
			return new ResponseEntity(null, responseHeaders, HttpStatus.FOUND);
		} else {
			return new ResponseEntity(null, responseHeaders, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Escapes the five XML special characters. & is replaced first so the entities added by later
	 * replacements are not escaped again. null passes through and prints as "null" when
	 * concatenated.
	 */
	private static String xmlAttr(String value) {
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Joins
	 * action;orderSumAmount;orderSumCurrencyPaycash;orderSumBankPaycash;shopId;invoiceId;customerNumber;password,
	 * hashes its UTF-8 bytes with MD5, and compares the upper-cased result with the md5 parameter.
	 * Absent parameters enter the string as "null". The comparison is case-sensitive, so a
	 * lower-case md5 value fails.
	 */
	private boolean verifyMD5(HttpServletRequest request, String password) {
		String toMD5 =  request.getParameter("action") + ";" +
				request.getParameter("orderSumAmount") + ";" +
				request.getParameter("orderSumCurrencyPaycash") + ";" +
				request.getParameter("orderSumBankPaycash") + ";" +
				request.getParameter("shopId") + ";" +
				request.getParameter("invoiceId") + ";" +
				request.getParameter("customerNumber") + ";" +
				password;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(toMD5.getBytes("UTF-8"));
			String md5sum = Utils.md5ToString(md5.digest());
			// A missing md5 parameter makes equals throw, and the catch below turns that into
			// false like any other error.
			if(!request.getParameter("md5").equals(md5sum.toUpperCase()))
				return false;
			return true;

		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}
}
