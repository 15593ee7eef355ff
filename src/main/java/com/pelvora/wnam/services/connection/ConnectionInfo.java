/*
 * Holds the state of one client connection as a MongoDB document in the connectionInfo collection,
 * and is Serializable so it can also be passed around in memory. Each field setter also sets the
 * modify flag, which is stored neither in the document nor in serialized form. isModify therefore
 * reports whether any setter ran since the flag was last cleared with setModify(false). The
 * constructor assigns a random lower-case UUID key and a timestamp. Phase names the steps of the
 * connection flow, and advCurr and advMax count the ads shown against a cap.
 */
package com.pelvora.wnam.services.connection;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.documents.SocnetType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document("connectionInfo")
public class ConnectionInfo implements Serializable {

	private static final long serialVersionUID = 6986517727814282669L;

	public enum Phase {
		INIT, ISG_SESSION, COMPLEX_SELECTED, SMS_FORM_SEND, SMS_TEL_RECEIVED, SMS_CODE_RECEIVED, REDIR_SEND,
		REDIR_CONFIRMED, SOC_REDIR, SOC_CONFIRM, RUN, PAY_REQ1,
		/*
		 * сообщение содержит secret, требующий отображение 2-й формы с вводом внешнего
		 * логина/пароля
		 */
		PAY_REQ2
	}

	/**
	 * Document id; the constructor fills it with a random UUID string, and setKey, unlike the
	 * field setters, leaves modify untouched.
	 */
	@Id
	private String key;

	private String mac;

	private String clientId;

	private String phone;

	private String ip;

	private String server;

	private String serverIdentity;

	private String serverIdentity2;

	private AccessServer.Vendor serverVendor;

	private String sessionId;

	private String portId;

	private String site;

	private String domain;

	private String username;

	private String dst;

	private String dstExtra;

	private String apMac;

	private String ssid;

	private String formSms;

	/*
	 * Форма с ожиданием перед рекламой
	 */
	private String formCountdown;

	private String code;

	private String size;

	private String sizeFormat;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String error = "";

	private String advBlock;

	private String advCompany;

	private String advPage;

	private Phase phase;

	private SocnetType snt;

	private boolean minibrowser;

	private boolean changedPhone = false;

	private String lang;

	private String[] coaAttributes;

	private String activationKey;

	private String email;

	private String fio;

	private boolean futureAdv;

	/**
	 * advMax and advCurr both start at 1, so a new object allows one ad before incAdvCurr pushes
	 * it over the cap.
	 */
	private int advMax = 1;

	private int advCurr = 1;

	private String called;

	private AuthMethod am;

	private Date ts;

	private boolean sms2Sent;

	@Transient
	private transient boolean modify;

	public ConnectionInfo() {
		key = UUID.randomUUID().toString().toLowerCase();
		// updateTs sets modify, so a freshly built object already counts as modified.
		updateTs();
	}

	public String getUsername() {
		return username;
	}

	public ConnectionInfo setUsername(String username) {
		this.username = username;
		modify = true;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public ConnectionInfo setEmail(String email) {
		// A value beginning with "$(" is stored as an empty string, so "$(email)" becomes ""; null
		// is kept as null.
		if (email != null && email.startsWith("$(")) {
			email = "";
		}
		this.email = email;
		modify = true;
		return this;
	}

	public Phase getPhase() {
		return phase;
	}

	public ConnectionInfo setPhase(Phase phase) {
		this.phase = phase;
		modify = true;
		return this;
	}

	public String getFio() {
		return fio;
	}

	public void setFio(String fio) {
		// Same "$(" rule as setEmail.
		if (fio != null && fio.startsWith("$(")) {
			fio = "";
		}
		this.fio = fio;
		modify = true;
	}

	public ConnectionInfo incAdvCurr() {
		advCurr++;
		modify = true;
		return this;
	}

	public int getAdvCurr() {
		return advCurr;
	}

	public void setAdvCurr(int advCurr) {
		this.advCurr = advCurr;
		modify = true;
	}

	public String getKey() {
		return key;
	}

	protected void setKey(String key) {
		this.key = key;
	}

	public String getClientId() {
		return clientId;
	}

	public ConnectionInfo setClientId(String clientId) {
		this.clientId = clientId;
		modify = true;
		return this;
	}

	public String getMac() {
		return mac;
	}

	public ConnectionInfo setMac(String mac) {
		this.mac = mac;
		modify = true;
		return this;
	}

	public String getPhone() {
		return phone;
	}

	public ConnectionInfo setPhone(String phone) {
		this.phone = phone;
		modify = true;
		return this;
	}

	public boolean isChangedPhone() {
		return changedPhone;
	}

	public void setChangedPhone(boolean changedPhone) {
		this.changedPhone = changedPhone;
		modify = true;
	}

	public String getIp() {
		return ip;
	}

	public ConnectionInfo setIp(String ip) {
		this.ip = ip;
		modify = true;
		return this;
	}

	public String getServer() {
		return server;
	}

	public ConnectionInfo setServer(String server) {
		this.server = server;
		modify = true;
		return this;
	}

	public String getServerIdentity() {
		return serverIdentity;
	}

	public ConnectionInfo setServerIdentity(String serverIdentity) {
		this.serverIdentity = serverIdentity;
		modify = true;
		return this;
	}

	public String getServerIdentity2() {
		return serverIdentity2;
	}

	public ConnectionInfo setServerIdentity2(String serverIdentity2) {
		this.serverIdentity2 = serverIdentity2;
		modify = true;
		return this;
	}

	public AccessServer.Vendor getServerVendor() {
		return serverVendor;
	}

	public ConnectionInfo setServerVendor(AccessServer.Vendor serverVendor) {
		this.serverVendor = serverVendor;
		modify = true;
		return this;
	}

	public String getSessionId() {
		return sessionId;
	}

	public ConnectionInfo setSessionId(String sessionId) {
		this.sessionId = sessionId;
		modify = true;
		return this;
	}

	public String getPortId() {
		return portId;
	}

	public ConnectionInfo setPortId(String portId) {
		this.portId = portId;
		modify = true;
		return this;
	}

	public String getSite() {
		return site;
	}

	public ConnectionInfo setSite(String site) {
		this.site = site;
		modify = true;
		return this;
	}

	public String getDomain() {
		return domain;
	}

	public ConnectionInfo setDomain(String domain) {
		this.domain = domain;
		modify = true;
		return this;
	}

	public String getDst() {
		return dst;
	}

	public ConnectionInfo setDst(String dst) {
		this.dst = dst;
		modify = true;
		return this;
	}

	public String getDstExtra() {
		return dstExtra;
	}

	public ConnectionInfo setDstExtra(String dstExtra) {
		this.dstExtra = dstExtra;
		modify = true;
		return this;
	}

	/**
	 * Prefers dstExtra whenever it is non-null, even if empty, and falls back to dst otherwise.
	 */
	public String getDestination() {
		return dstExtra != null ? dstExtra : dst;
	}

	public String getApMac() {
		return apMac;
	}

	public ConnectionInfo setApMac(String apMac) {
		this.apMac = apMac;
		modify = true;
		return this;
	}

	public String getCode() {
		return code;
	}

	public ConnectionInfo setCode(String code) {
		this.code = code;
		modify = true;
		return this;
	}

	/**
	 * Returns the previous timestamp in epoch ms, or 0 when none was set, then stamps now, so the
	 * current time minus the result gives the gap since the last update.
	 */
	public long updateTs() {
		long old = ts == null ? 0 : ts.getTime();
		ts = new Date();
		modify = true;
		return old;
	}

	public Date getTs() {
		return ts;
	}

	public int getAdvMax() {
		return advMax;
	}

	/**
	 * Null, zero and negative values are ignored and leave both advMax and modify as they were.
	 */
	public void setAdvMax(Integer advMax) {
		if (advMax != null && advMax > 0) {
			this.advMax = advMax;
			modify = true;
		}
	}

	/**
	 * Example: advMax 2; after one incAdvCurr advCurr is 2 and this is still true, after a second
	 * it is 3 and false.
	 */
	public boolean isNotExceedAdv() {
		return advCurr <= advMax;
	}

	/**
	 * Uses the same cap as isNotExceedAdv but also needs futureAdv, which is only written through
	 * setFutureAdv and has no getter.
	 */
	public boolean isEnableAdv() {
		return futureAdv && advCurr <= advMax;
	}

	public String getSsid() {
		return ssid;
	}

	public ConnectionInfo setSsid(String ssid) {
		this.ssid = ssid;
		modify = true;
		return this;
	}

	public String getFormSms() {
		return formSms;
	}

	public ConnectionInfo setFormSms(String formSms) {
		this.formSms = formSms;
		modify = true;
		return this;
	}

	public String getFormCountdown() {
		return formCountdown;
	}

	public void setFormCountdown(String formCountdown) {
		this.formCountdown = formCountdown;
		modify = true;
	}

	public String getSize() {
		return size;
	}

	public ConnectionInfo setSize(String size) {
		this.size = size;
		modify = true;
		return this;
	}

	public String getSizeFormat() {
		return sizeFormat;
	}

	public void setSizeFormat(String sizeFormat) {
		this.sizeFormat = sizeFormat;
		modify = true;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
		modify = true;
	}

	public String getAdvBlock() {
		return advBlock;
	}

	public ConnectionInfo setAdvBlock(String advBlock) {
		this.advBlock = advBlock;
		modify = true;
		return this;
	}

	public String getAdvCompany() {
		return advCompany;
	}

	public ConnectionInfo setAdvCompany(String advCompany) {
		this.advCompany = advCompany;
		modify = true;
		return this;
	}

	public String getAdvPage() {
		return advPage;
	}

	public void setAdvPage(String advPage) {
		this.advPage = advPage;
		modify = true;
	}

	public SocnetType getSnt() {
		return snt;
	}

	public void setSnt(SocnetType snt) {
		this.snt = snt;
		modify = true;
	}

	public boolean isMinibrowser() {
		return minibrowser;
	}

	public void setMinibrowser(boolean minibrowser) {
		this.minibrowser = minibrowser;
		modify = true;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
		modify = true;
	}

	public String[] getCoaAttributes() {
		return coaAttributes;
	}

	/**
	 * The array is stored as passed, so later changes to the caller's array show here without
	 * setting modify.
	 */
	public void setCoaAttributes(String[] coaAttributes) {
		this.coaAttributes = coaAttributes;
		modify = true;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
		modify = true;
	}

	public void setFutureAdv(boolean futureAdv) {
		this.futureAdv = futureAdv;
		modify = true;
	}

	public String getCalled() {
		return called;
	}

	public void setCalled(String called) {
		this.called = called;
		modify = true;
	}

	public AuthMethod getAm() {
		return am;
	}

	public void setAm(AuthMethod am) {
		this.am = am;
		modify = true;
	}

	public boolean isSms2Sent() {
		return sms2Sent;
	}

	public void setSms2Sent(boolean sms2Sent) {
		this.sms2Sent = sms2Sent;
		modify = true;
	}

	public boolean isModify() {
		return modify;
	}

	/**
	 * Unlike the field setters, this does not force modify to true; passing false clears the flag.
	 */
	public void setModify(boolean modify) {
		this.modify = modify;
	}

	@Override
	public String toString() {
		// Only these fields appear, with the SMS code printed as smscode.
		return "key=" + key + ", mac=" + mac + ", server=" + server + ", ip=" + ip + ", site_id=" + site + ", phone="
				+ phone + ", smscode=" + code;
	}

	public String getTsAsText() {
		// Whole seconds since the last updateTs, rounded down: a timestamp 90500 ms old gives "90
		// sec. ago" after the Date's own text and a newline.
		long seconds = (System.currentTimeMillis() - ts.getTime()) / 1000;
		return ts + "\n" + seconds + " sec. ago";
	}

}
