/*
 * Activates access codes for a connection: a typed code is matched against valid vouchers whose
 * group and owning web user allow the connection's site, and the first match is activated, tied to
 * a customer, counted and logged. The customer gets the voucher's speed limits, session length,
 * expiry and login name, while the voucher records the customer and its activation count. A second
 * method decides from a stored voucher's validity scope whether a voucher customer is outside the
 * area where the voucher applies.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.documents.Voucher;
import com.pelvora.wnam.documents.VoucherGroup;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.VoucherManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.services.NotificationService;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VoucherHandler {

	private Logger log = LoggerFactory.getLogger(getClass());
	
    @Autowired
    private VoucherGroupManager voucherGroupManager;
    @Autowired
    private VoucherManager voucherManager;
    @Autowired
    private WebInterfaceUserManager webInterfaceUserManager;
    @Autowired
    private CustomerHandler customerHandler;
    @Autowired
    private CounterManager counterManager;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private SmsStatManager smsStatManager;


	/**
	 * Returns true only when a usable voucher was found and bound to a customer; an empty match
	 * list returns false, and an exhausted voucher throws.
	 */
	public boolean findVoucher(String code, ConnectionInfo ci, String userAgent, boolean setNoAd) throws ResponseException {
        Voucher voucher = null;
        VoucherGroup voucher_group = null;
        boolean ok = false;
        // Codes are matched in upper case, so "ab12" and "AB12" find the same voucher.
        code = code.toUpperCase();
        log.debug("postVoucher CODE='" + code + "', FORM=" + ci.getFormSms() + ", MAC=" + ci.getMac() + ", IP=" + ci.getIp() + ", site_id=" + ci.getSite() + ", name=" + ci.getUsername());
        List<Voucher> vl = voucherManager.findValidByCode(code);
        if (vl.size() > 0) {
            for (Voucher v : vl) {
                log.debug("find_voucher: " + v.getId() + ", code=" + v.getCode() + ", status=" + v.getStatus());
                if (v.isBlocked()) {
                    continue;
                }
                VoucherGroup vg = voucherGroupManager.find(v.getGroupId());
                // A candidate needs an unblocked group and an existing owner whose allowed areas
                // are unrestricted (null) or contain this site; the first candidate that qualifies
                // is chosen.
                if (vg != null && !vg.isBlocked()) {
                    WebInterfaceUser wu = webInterfaceUserManager.find(vg.getUserId());
                    if (wu != null) {
                        if (wu.getAllowedAreas() == null || wu.getAllowedAreas().contains(ci.getSite())) {
                            voucher = v;
                            voucher_group = vg;
                            break;
                        }
                    }
                }
            }
            if (voucher != null) {
                // A voucher is refused once its activations reach the device limit, e.g. an
                // allowed count of 2 with 2 activations, and the count goes up by one per
                // successful use below.
                if (voucher.getStatus() == Voucher.Status.NOT_ACTIVATED) {
                    voucher.activate();
                } else if (voucher.getStatus() == Voucher.Status.ACTIVATED && voucher.getActivatedCount() >= voucher.getAllowedDevices()) {
                    throw new ResponseException("Превышен лимит числа активаций этого ваучера", true);
                }

                Customer cust = customerHandler.createCustomer(ci, voucher.getCode(), "VOUCHER", userAgent, setNoAd);
                
                counterManager.countEvent(CounterType.AUTH_CONFIRM, ci.getSite());
                notificationService.put(new Notification (NotificationType.AUTH_CONFIRM, ci.getMac(), ci.getIp(), ci.getApMac(), ci.getSite()));

				cust.setPhone(voucher.getCode());
                cust.setSmsCode("VOUCHER");
                cust.setVoucherId(voucher.getId());
                cust.setActivationSiteId(ci.getSite());
                // A non-empty voucher note is appended to the customer's note on a new line.
                String note = (voucher.getNote() != null && voucher.getNote().length() > 0) ? ("\n" + voucher.getNote()) : "";
                cust.setNote(cust.getNote() + note);
                if (voucher.getName() != null) {
	                cust.setLogin(voucher.getName());
                } else {
	                // A voucher without a name gets one from the group name and owner id, e.g.
	                // "Lobby (u1)", which is saved on the voucher too.
	                String name = voucher_group.getName() + " (" + voucher_group.getUserId() + ")";
	                cust.setLogin(name);
	                voucher.setName(name);
                }
                cust.setLastValidateDate(System.currentTimeMillis());
                cust.setSpeedLimitRx(voucher.getSpeedLimitRx());
                cust.setSpeedLimitTx(voucher.getSpeedLimitTx());
                cust.setSessLength(voucher.getSessLength());
                cust.addLogEntry(CustomerLogEvent.CustomerLogEventType.IDENTIFY, ci.getSite(), "Voucher activation, " + voucher.getCode());
                cust.setValidationExpiresDate(voucher.getExpireTime());
                voucher.setCustomerMac(cust.getMac());
                voucher.setCustomerId(cust.getId());
                voucher.setActivatedCount(voucher.getActivatedCount() + 1);
                customerHandler.update(cust);
                voucherManager.update(voucher);
                ok = true;
                SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), voucher.getCode(), System.currentTimeMillis(), ci.getSite(), "VOUCHER", AccessMethod.VOUCHER, SmsDirection.ENTER);
                smsStat.setConfirmed(true);
                smsStatManager.create(smsStat);			
            }        
	        log.debug("postVoucher " + (ok ? "OK" : "FAIL") + " CODE='" + code + "', voucher='" + (voucher != null ? voucher.getNote() : "") 
	        		+ "', vg='" + (voucher_group != null ? voucher_group.getName() : "") + "'");
	    	return ok;
        } else {
            log.debug("postVoucher voucher not found");
            return ok;
        }
	}
	
	/**
	 * Returns true when the customer's voucher does not cover the given site; it returns false for
	 * non-voucher customers, a missing voucher, and scope 0 or any scope other than 1 and 2.
	 */
	boolean checkVoucherValidityScope(Customer cust, String site) {
		if (cust != null && "VOUCHER".equals(cust.getSmsCode()) && cust.getVoucherId() != null) {
			Voucher v = voucherManager.find(cust.getVoucherId());
			if (v == null || v.getValidityScope() == 0) { return false; }
			if (v.getValidityScope() == 2) {
				// действует только на сайте активации
				return !cust.getActivationSiteId().equals(site);
			} else if (v.getValidityScope() == 1) {
				// действует в зонах, разрешённых владельцу группы ваучеров
				VoucherGroup vg = voucherGroupManager.find(v.getGroupId());
				// Under scope 1, a missing group or owner counts as out of scope, while an owner
				// with no area list (null) allows every site.
				if (vg == null) { return true; }
				WebInterfaceUser wu = webInterfaceUserManager.find(vg.getUserId());
				if (wu == null) { return true; }
				if (wu.getAllowedAreas() == null) { return false; }
				return !wu.getAllowedAreas().contains(site);
			}
		}
		return false;
	}
}
