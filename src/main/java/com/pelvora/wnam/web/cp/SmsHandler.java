/*
 * Runs the first phase of phone-based portal login for the site's access method. It sends a code
 * by SMS or call, or records that the portal waits for the user to send an SMS, place a call, or
 * confirm through Mobile ID. When a code is sent or awaited, the SmsRequestItem is cached in
 * SmsQCache under the phone number. Its toReceive flag is false when the code went out and true
 * when an inbound confirmation is expected. init, run as @PostConstruct, loads the resend and
 * override-text settings and the Hazelcast counters before any request. handleAccessMethod returns
 * "" on success or an error text; it throws only when the caller-ID pool is exhausted.
 */
package com.pelvora.wnam.web.cp;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.CustomerEvent;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.megalabs.MobileIDServce;
import com.pelvora.wnam.services.sms.SmsQCache;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class SmsHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private CustomerEventManager cemManager;

	@Autowired
	private SmsService smsService;

	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;

	@Autowired
	private SiteManager siteManager;

	@Autowired
	private SmsQCache smsCache;

	@Autowired
	private AppParameterManager environment;

	@Autowired
	private MobileIDServce mobileIDServce;

	@Autowired
	private CallerIDPoolService callerid_pool;
	
	@Autowired
	private ConnectionInfoCache cic;

	@Qualifier("hazelcastInstance")
	@Autowired
	private HazelcastInstance hazelcastInstance;

	/**
	 * These are cluster-wide Hazelcast PN counters of outbound SMS and call attempts; this class
	 * only increments them.
	 */
	private PNCounter smsSend, callSend;
	private int smsMaxResends;
	private String smsOverrideText;

	@PostConstruct
	void init() {
		// Only whether this is positive matters; it is passed to every sendSms call as a flag.
		smsMaxResends = Utils.parseInt(environment.getProperty("sms_max_resends", ""));
		// When set, this text replaces the site's message text for phone numbers outside the
		// listed prefixes.
		smsOverrideText = environment.getProperty("sms_override_text", "");

		smsSend = hazelcastInstance.getPNCounter("sms_send_counter");
		callSend = hazelcastInstance.getPNCounter("call_send_counter");
	}

	public String handleAccessMethod(HttpServletRequest request, WnamProperties replacement, String smscode, boolean resend, ConnectionInfo ci,
		AuthParams ap, Site site, boolean updateSiteSmsCount, SmsRequestItem r) throws ResponseException {
		// An empty error string means success. siteId is null when no site is given, and events
		// are then stored without a site.
		String error = "", siteId = (site != null) ? site.getId() : null;
		String phone = ci.getPhone();

		switch(ap.getMethod()) {
			case SMS:
				log.debug("CP SMS phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + ci.getPhone() +
					", smscode=" + smscode + ", lang=" + request.getParameter("lang") + ", ci.lang=" + ci.getLang());
				// This event is stored before the provider check, so it is written even when SMS
				// sending turns out to be disabled.
				cemManager.create(new CustomerEvent(ci.getMac(), phone, System.currentTimeMillis(), NotificationType.FIFA_5312, siteId));
				if(!ap.getSmsProvider().equals(SmsProviders.NONE)) {
					// A new 8-character activation key is made for each send and placed in the
					// /cp/activate/ link that %URL% refers to.
					ci.setActivationKey(Utils.generateVoucherCode("XXXXXXXX"));

					// Generate message
					String url = Utils.getWebServerBaseRef(request) + "/cp/activate/" + ci.getActivationKey();
					String msg = ap.getSmsText();
					// The override text is used only when the phone starts with none of 79, 77 or
					// 375, the override is set, and the provider is not HTTP_GET or HTTP_POST. So
					// "4915..." with an override set gets the override text, while "79161234567"
					// keeps the site's text.
					if(!phone.startsWith("79") && !phone.startsWith("77") && !phone.startsWith("375") && Utils.isData(smsOverrideText) &&
						!ap.getSmsProvider().equals(SmsProviders.HTTP_GET) && !ap.getSmsProvider().equals(SmsProviders.HTTP_POST))
						msg = smsOverrideText;
					// %CODE% is filled from the request item's code, not from the smscode
					// parameter.
					msg = msg.replace("%CODE%", r.getSmscode()).replace("%MAC%", ci.getMac()).replace("%PHONE%", phone).replace("%URL%", url);

					smsService.sendSms(site, ap, phone, msg, smsMaxResends > 0);
					smsSend.incrementAndGet();
					// toReceive false marks that the code was sent out. The item is cached by
					// phone so the later check can match it.
					r.setToReceive(false);
					smsCache.put(phone, r);

					// MAC, ip, phone, server, code, method, user
					WnamProperties smslog = new WnamProperties();
					smslog.put("MAC", ci.getMac());
					smslog.put("IP", ci.getIp());
					smslog.put("Phone", phone);
					smslog.put("Server", ci.getServer());
					smslog.put("Code", r.getSmscode());
					smslog.put("Method", ap.getSmsProvider().name());
					if(ap.getSmsGatewayLogin() != null) smslog.put("Sms-user", ap.getSmsGatewayLogin());
					cmdServiceLogManager.create(new CmdServiceLog("SMS-SEND", smslog));

					// Each send uses up one unit of the site's batch limit, but only when the
					// caller asks for it.
					if(updateSiteSmsCount && site != null) {
						site.setSmsSiteBatchLimitLeft(site.getSmsSiteBatchLimitLeft() - 1);
						siteManager.update(site);
					}
					// FIFA_5313 records a first send and FIFA_5314 records a resend.
					if(!resend) cemManager.create(new CustomerEvent(ci.getMac(), phone, System.currentTimeMillis(), NotificationType.FIFA_5313, siteId));
					else cemManager.create(new CustomerEvent(ci.getMac(), phone, System.currentTimeMillis(), NotificationType.FIFA_5314, siteId));
				} else error = "SMS сервис выключен";
				break;

			case SMSRECV:
				log.debug("CP SMSRECV phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + phone);
				// No message is sent here. The user must send an SMS, and the code is shown on the
				// page through $(smscode).
				r.setToReceive(true);
				smsCache.put(phone, r);

				replacement.put("$(smscode)", smscode);
				// MAC, ip, phone, server
				WnamProperties smslog = new WnamProperties();
				smslog.put("MAC", ci.getMac());
				smslog.put("IP", ci.getIp());
				smslog.put("Phone", phone);
				smslog.put("Server", ci.getServer());
				cmdServiceLogManager.create(new CmdServiceLog("SMS-WAITRECV", smslog));
				break;

			case CALLRECV:
				log.debug("CP CALLRECV phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + phone);
				r.setToReceive(true);
				smsCache.put(phone, r);

				replacement.put("$(smscode)", smscode);
				// MAC, ip, phone, server
				WnamProperties smslog1 = new WnamProperties();
				smslog1.put("MAC", ci.getMac());
				smslog1.put("IP", ci.getIp());
				smslog1.put("Phone", phone);
				smslog1.put("Server", ci.getServer());
				cmdServiceLogManager.create(new CmdServiceLog("CALL-RECV", smslog1));
				// The awaited inbound call is counted in callSend, like outbound calls.
				callSend.incrementAndGet();
				break;

			case CALL:
				if(ap.getCallProvider().equals(CallProviders.ASTERISKPOOL)) {
					// The pool hands out a caller number for this MAC, IP and site, or null when
					// none is free.
					String caller = callerid_pool.next(ci.getMac(), ci.getIp(), ci.getSite());
					if(caller == null)
						throw new ResponseException("Все доступные номера для авторизации заняты, попробуйте через минуту", true);
					replacement.put("$(caller)", caller);

					// Код - последние цифры номера авторизации; длина берётся
					// из ранее заданного кода, иначе 4
					int j = (ci.getCode() != null) ? ci.getCode().length() : 4;
					// For example, caller "74951234567" with a previous 5-digit code gives
					// "34567"; with no previous code it gives "4567". The updated ConnectionInfo
					// is cached so the later check sees the new code.
					ci.setCode(caller.substring(caller.length() - j));
					cic.put(ci);

					log.debug("CP CALL phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + phone + ", caller=" + caller);

					// The caller number itself is the message text, sent through the SMS service.
					smsService.sendSms(site, ap, phone, caller, smsMaxResends > 0);
					callSend.incrementAndGet();
					r.setToReceive(false);

					// В статистику сохраняем последние sms_len цифр номера
					int sms_len = Utils.parseInt(ap.getSmsLength());
					// A length larger than the caller number makes substring throw
					// StringIndexOutOfBoundsException.
					r.getSmsStat().setCode(caller.substring(caller.length() - sms_len));

					smsCache.put(phone, r);
				} else {
					// The break skips the batch-limit update below, so a disabled provider uses up
					// nothing.
					if(ap.getCallProvider().equals(CallProviders.NONE)) {
						error = "CALL сервис выключен";
						break;
					}
					log.debug("CP CALL phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + phone + ", code=" + smscode);

					String msg = ap.getSmsText();
					// With no site text the bare code is sent; otherwise only %CODE% is filled in.
					if(!Utils.isData(msg)) msg = r.getSmscode();
					else msg = msg.replace("%CODE%", r.getSmscode());

					smsService.sendSms(site, ap, phone, msg, smsMaxResends > 0);
					callSend.incrementAndGet();
					r.setToReceive(false);

					smsCache.put(phone, r);
					// MAC, ip, phone, server, code, method
					WnamProperties callsend = new WnamProperties();
					callsend.put("MAC", ci.getMac());
					callsend.put("IP", ci.getIp());
					callsend.put("Phone", phone);
					callsend.put("Server", ci.getServer());
					callsend.put("Code", r.getSmscode());
					callsend.put("Method", ap.getCallProvider().name());
					cmdServiceLogManager.create(new CmdServiceLog("CALL-SEND", callsend));
				}

				// Both the pool and the provider paths reach this update; only the NONE case skips
				// it.
				if(updateSiteSmsCount && site != null) {
					site.setSmsSiteBatchLimitLeft(site.getSmsSiteBatchLimitLeft() - 1);
					siteManager.update(site);
				}
				break;

			case MOBILEID:
				log.debug("CP MOBILEID phase 1: mac=" + ci.getMac() + ", ip=" + ci.getIp() + ", phone=" + phone);
				r.setToReceive(true);
				smsCache.put(phone, r);

				// Generate message
				String msg = ap.getSmsText();
				// The same prefix rule as the SMS branch applies, but without the provider
				// exception.
				if(!phone.startsWith("79") && !phone.startsWith("77") && !phone.startsWith("375") && Utils.isData(smsOverrideText))
					msg = smsOverrideText;
				msg = msg.replace("%CODE%", r.getSmscode()).replace("%MAC%", ci.getMac()).replace("%PHONE%", phone);

				try
				{
					// A WnamException does not stop the flow. The error is stored on the
					// ConnectionInfo and cached, the log entry is still written, and "" is
					// returned.
					mobileIDServce.authRequest(phone, msg);
				}
				catch (WnamException e)
				{
					ci.setError("mobileid_err " + e.getMessage());
					cic.put(ci);
				}

				replacement.put("$(smscode)", smscode);
				// MAC, ip, phone, server
				WnamProperties mobileidlog = new WnamProperties();
				mobileidlog.put("MAC", ci.getMac());
				mobileidlog.put("IP", ci.getIp());
				mobileidlog.put("Phone", phone);
				mobileidlog.put("Server", ci.getServer());
				cmdServiceLogManager.create(new CmdServiceLog("MOBILEID", mobileidlog));
				break;

			default:
				// Any other access method gets an error text naming the method, and nothing is
				// cached or sent.
				error = "Метод " + ap.getMethod().name() + " не обработан";
		}

		return(error);
	}
}
