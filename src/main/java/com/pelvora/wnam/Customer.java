/*
 * Maps a hot spot client to the customers MongoDB collection and adds the logic that decides when
 * its identification is stale and how long a session may last. needRevalidateSms and
 * getMaximumSessionTime both read lastValidateDate and validationExpiresDate against the current
 * clock: the first gives a yes or no, the second turns the time left into minutes. hideMacAndPhone
 * rewrites the mac, login and phone fields of this same object rather than returning a copy. The
 * log list grows through addLogEntry, and the two SMS counters live only in memory.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.CustomerLogEvent;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.PaymentData;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * {@link Customer} is a hot spot client device (by MAC) with its identification data.
 */
@Document(collection = "customers")
public class Customer extends NamedDocument {
    private static final long serialVersionUID = 1L;

    /**
     * mac, login and phone carry indexes, so queries on them need no full collection scan.
     */
    @Indexed
    private String mac;
    private String ip;
    @Indexed
    private String login;
    private String password;
    private String adLogin;
    private String clientId;
    @Indexed
    private String phone;
    private String email;
    private String fio;
    private String smsCode;
    /**
     * note starts as an empty string rather than null, so a new customer's note can be appended to
     * or compared without a null check.
     */
    private String note = "";
    private String owner;
    private String lang;
    private String portId;
    private String profile;
    private String remotesystem;
    private String activationSiteId;
    private String voucherId;

    /**
     * These raw millis are what getCreateDateFmt and getLastUseDateFmt pass to DateUtils.dtf.
     */
    private long createDate;
    private long lastUseDate;
    /**
     * Time of the last identification; -1 marks an identification reset.
     */
    private long lastValidateDate;
    /**
     * Explicit end of the identification; 0 means none, 1 means already expired.
     */
    private long validationExpiresDate;
    /**
     * Time of the export to the common base; 0 means not exported.
     */
    private long imported;
    private long whenOverlimited;

    private boolean noad;
    private boolean bypassSessionCountLimit;

    private ProfileStatus block;
    private PaymentData payment;
    private SocialProfile social;

    private double balance;
    private int paymentAttempt;
    /**
     * Number of devices still allowed to clone this account; 0 means no limit.
     */
    private int allowed_devices;

    /**
     * Session length in minutes and speed limits; null means not set for this customer.
     */
    private Integer sessLength;
    private Integer speedLimitRx;
    private Integer speedLimitTx;

    /**
     * The list starts empty, but addLogEntry still checks for null because setLog accepts null.
     */
    private List<CustomerLogEvent> log = new ArrayList<>();

    /**
     * Transient fields are neither written to nor read from MongoDB, so both counters are 0 on
     * every loaded customer until something sets them.
     */
    @Transient
    private int smsSentCount;
    @Transient
    private int smsConfirmedCount;

    public Customer() {
        super();
    }

    /**
     * The document name is the MAC, so a customer with no mac has a null name.
     */
    @Override
    public String getName() {
        return mac;
    }

    /**
     * Creates the list on first use when it is null, then appends one event built from the type,
     * site and message.
     */
    public void addLogEntry(CustomerLogEvent.CustomerLogEventType type, String site, String message) {
        if (log == null) {
            log = new ArrayList<>();
        }
        log.add(new CustomerLogEvent(type, site, message));
    }

    /**
     * True when the identification must be done again: it was reset or never made, its explicit
     * expiry time has passed, or it is older than the given number of days.
     */
    public boolean needRevalidateSms(int days) {
        // One clock reading serves the whole check, so both comparisons use the same instant.
        long now = System.currentTimeMillis();
        // A nonzero explicit expiry decides alone and lastValidateDate is not looked at. The value
        // 1 is always in the past, so it always gives true.
        if (validationExpiresDate != 0) {
            return validationExpiresDate < now;
        }
        // This one test covers both a reset (-1) and an identification never made (0).
        if (lastValidateDate <= 0) {
            return true;
        }
        // 86400000L is the number of millis in a day, and the long literal makes the product long.
        // With days 30 the limit is 2,592,000,000 ms, which is more than an int can hold. A
        // customer identified 31 days ago with days 30 gives true. With days 0, any elapsed
        // millisecond gives true.
        return now - lastValidateDate > days * 86400000L;
    }

    /**
     * Session time in minutes: the smallest of the desired time, the customer's own session
     * length and the time left until the identification expires (after the given days). 0 means
     * no limit.
     */
    public int getMaximumSessionTime(int desired, int days) {
        // A desired value of 0 means no limit, so the first real limit below replaces it instead
        // of being compared with it by min.
        int max = desired;
        // A null, zero or negative sessLength is ignored.
        if (sessLength != null && sessLength > 0) {
            max = max == 0 ? sessLength : Math.min(max, sessLength);
        }
        long until = 0;
        // The test > 1 skips both 0 (no explicit expiry) and 1 (already expired). With 1, the
        // lastValidateDate branch below is tried instead.
        if (validationExpiresDate > 1) {
            until = validationExpiresDate;
        } else if (lastValidateDate > 0 && days > 0) {
            // If lastValidateDate is not positive or days is not positive, until stays 0 and no
            // identification cap is applied.
            until = lastValidateDate + days * 86400000L;
        }
        if (until > 0) {
            // Integer division drops a partial minute, and max(1, ...) keeps a deadline that has
            // already passed at 1 minute, because 0 would mean no limit. Example: desired 120,
            // sessLength 60 and a deadline 30.5 minutes away give left 30, so the result is
            // min(60, 30) = 30.
            int left = (int) Math.max(1, (until - System.currentTimeMillis()) / 60000L);
            max = max == 0 ? left : Math.min(max, left);
        }
        return max;
    }

    /**
     * Masks the device part of the MAC (and of a MAC login) and the middle digits of the phone,
     * for users who may not see them.
     */
    public void hideMacAndPhone() {
        // Keeps the first 9 characters, so "AA:BB:CC:DD:EE:FF" becomes "AA:BB:CC:XX:XX:XX". A mac
        // shorter than 9 characters is left as it is.
        if (mac != null && mac.length() >= 9) {
            mac = mac.substring(0, 9) + "XX:XX:XX";
        }
        // The login is masked the same way only when Utils.isMac accepts it; any other login is
        // left untouched.
        if (login != null && Utils.isMac(login)) {
            login = login.substring(0, 9) + "XX:XX:XX";
        }
        // Keeps the first 4 characters and everything from index 9 on, with 5 stars in between, so
        // the length stays the same: "+70001234567" becomes "+700*****567".
        if (phone != null && phone.length() > 9) {
            phone = phone.substring(0, 4) + "*****" + phone.substring(9);
        }
    }

    /**
     * Formatting is left to DateUtils.dtf, which receives the stored value as it is, including 0.
     */
    public String getCreateDateFmt() {
        return DateUtils.dtf(createDate);
    }

    public String getLastUseDateFmt() {
        return DateUtils.dtf(lastUseDate);
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAdLogin() {
        return adLogin;
    }

    public void setAdLogin(String adLogin) {
        this.adLogin = adLogin;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getRemotesystem() {
        return remotesystem;
    }

    public void setRemotesystem(String remotesystem) {
        this.remotesystem = remotesystem;
    }

    public String getActivationSiteId() {
        return activationSiteId;
    }

    public void setActivationSiteId(String activationSiteId) {
        this.activationSiteId = activationSiteId;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(long lastUseDate) {
        this.lastUseDate = lastUseDate;
    }

    public long getLastValidateDate() {
        return lastValidateDate;
    }

    public void setLastValidateDate(long lastValidateDate) {
        this.lastValidateDate = lastValidateDate;
    }

    public long getValidationExpiresDate() {
        return validationExpiresDate;
    }

    public void setValidationExpiresDate(long validationExpiresDate) {
        this.validationExpiresDate = validationExpiresDate;
    }

    public long getImported() {
        return imported;
    }

    public void setImported(long imported) {
        this.imported = imported;
    }

    public long getWhenOverlimited() {
        return whenOverlimited;
    }

    public void setWhenOverlimited(long whenOverlimited) {
        this.whenOverlimited = whenOverlimited;
    }

    public boolean isNoad() {
        return noad;
    }

    public void setNoad(boolean noad) {
        this.noad = noad;
    }

    public boolean isBypassSessionCountLimit() {
        return bypassSessionCountLimit;
    }

    public void setBypassSessionCountLimit(boolean bypassSessionCountLimit) {
        this.bypassSessionCountLimit = bypassSessionCountLimit;
    }

    public ProfileStatus getBlock() {
        return block;
    }

    public void setBlock(ProfileStatus block) {
        this.block = block;
    }

    public PaymentData getPayment() {
        return payment;
    }

    public void setPayment(PaymentData payment) {
        this.payment = payment;
    }

    public SocialProfile getSocial() {
        return social;
    }

    public void setSocial(SocialProfile social) {
        this.social = social;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getPaymentAttempt() {
        return paymentAttempt;
    }

    public void setPaymentAttempt(int paymentAttempt) {
        this.paymentAttempt = paymentAttempt;
    }

    public int getAllowed_devices() {
        return allowed_devices;
    }

    public void setAllowed_devices(int allowed_devices) {
        this.allowed_devices = allowed_devices;
    }

    public Integer getSessLength() {
        return sessLength;
    }

    public void setSessLength(Integer sessLength) {
        this.sessLength = sessLength;
    }

    public Integer getSpeedLimitRx() {
        return speedLimitRx;
    }

    public void setSpeedLimitRx(Integer speedLimitRx) {
        this.speedLimitRx = speedLimitRx;
    }

    public Integer getSpeedLimitTx() {
        return speedLimitTx;
    }

    public void setSpeedLimitTx(Integer speedLimitTx) {
        this.speedLimitTx = speedLimitTx;
    }

    public List<CustomerLogEvent> getLog() {
        return log;
    }

    public void setLog(List<CustomerLogEvent> log) {
        this.log = log;
    }

    public int getSmsSentCount() {
        return smsSentCount;
    }

    public void setSmsSentCount(int smsSentCount) {
        this.smsSentCount = smsSentCount;
    }

    public int getSmsConfirmedCount() {
        return smsConfirmedCount;
    }

    public void setSmsConfirmedCount(int smsConfirmedCount) {
        this.smsConfirmedCount = smsConfirmedCount;
    }

    @Override
    public String toString() {
        // Prints only the id, mac, phone and login, so password and smsCode do not appear in logs
        // built from toString.
        return "Customer [id=" + getId() + ", mac=" + mac + ", phone=" + phone + ", login=" + login + "]";
    }
}
