/*
 * Stores one client session as a MongoDB document in the "sessions" collection: device and access
 * point addresses, start, end and last times, traffic counters, an accounting count, rssi strings
 * and social network details. Times are epoch milliseconds, as getLength shows by comparing them
 * with System.currentTimeMillis and dividing by 1000. setStartTime also moves lastTime, so it must
 * run before any setLastTime call whose value should stick. The mac doubles as the document name
 * through getName.
 */
package com.pelvora.wnam;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * {@link Session} represents a single hot spot user session.
 */
@Document(collection = "sessions")
public class Session extends NamedDocument {
	private static final long	serialVersionUID	= 1L;

	/**
	 * Indexed in MongoDB; getName returns this value, so it also serves as the session's name.
	 */
	@Indexed
	private String				mac;
	@Indexed
	private long				startTime;
	/**
	 * Zero means the session has no end yet; getLength then measures up to the current time.
	 */
	@Indexed
	private long				endTime;
	private long				sent;
	private long				received;
	@Indexed
	private String				ip;
	private String				server;
	/**
	 * Starts at 0 and is raised one step at a time by incAcct_count or replaced outright by
	 * setAcct_count.
	 */
	private int					acct_count;
	/**
	 * Follows startTime whenever setStartTime runs; otherwise only setLastTime changes it.
	 */
	private long				lastTime;
	@Indexed
	private String				customerId;
	/**
	 * Built as a background index, so MongoDB does not block the collection while creating it.
	 */
	@Indexed(background = true)
	private String				siteId;

	private String				ap_mac;
	private String				ap_name;
	private int					ap_channel;
	private boolean				fresh;
	private boolean				paid;
	/**
	 * SocNet type
	 */
	private SocnetType	snt;
	private boolean		sntReposted;
	
	/**
	 * number of social network friends
	 */
	private int sntNumberOfFriends;
	
	/**
	 * Starts empty with room for four entries. addRssi appends to whatever list setRssi last
	 * stored, so a null list there makes addRssi throw NullPointerException.
	 */
	private List<String> rssi = new ArrayList<>(4);

	public Session() {
		super();
	}

	

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Because lastTime is reset here, a later setStartTime overwrites any value an earlier
	 * setLastTime stored.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
		this.lastTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Example: startTime 1,000,000 and endTime 1,095,500 differ by 95,500 ms, which integer
	 * division truncates to 95 seconds. With endTime 0 the current clock stands in for the end.
	 */
	public long getLength() {
		long et = this.endTime == 0 ? System.currentTimeMillis() : this.endTime;
		return (et - this.startTime) / 1000;
	}

	public long getSent() {
		return sent;
	}

	public void setSent(long sent) {
		this.sent = sent;
	}

	public long getReceived() {
		return received;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getAp_mac() {
		return ap_mac;
	}

	public void setAp_mac(String ap_mac) {
		this.ap_mac = ap_mac;
	}

	public String getAp_name() {
		return ap_name;
	}

	public void setAp_name(String ap_name) {
		this.ap_name = ap_name;
	}

	public int getAp_channel() {
		return ap_channel;
	}

	public void setAp_channel(int ap_channel) {
		this.ap_channel = ap_channel;
	}

	public String getStartTimeFmt() {
		return DateUtils.dtf(startTime);
	}

	/**
	 * An open session's endTime of 0 goes to DateUtils.dtf as is; no special case is made here.
	 */
	public String getEndTimeFmt() {
		return DateUtils.dtf(endTime);
	}

	public boolean isFresh() {
		return fresh;
	}

	public void setFresh(boolean isFresh) {
		this.fresh = isFresh;
	}

	public SocnetType getSnt() {
		return snt;
	}

	public void setSnt(SocnetType snt) {
		this.snt = snt;
	}

	/**
	 * A null customer or a null social profile leaves snt as it was; no other field of the session
	 * changes in any case.
	 */
	public void updateSocnetFromCust(Customer cust) {
		if (cust != null && cust.getSocial() != null) {
			SocialProfile sp = cust.getSocial();
			// Age in whole seconds: a profile updated 45,000 ms ago gives 45 and its type is
			// copied, while one updated 75,000 ms ago gives 75 and snt keeps its previous value.
			long ts = (System.currentTimeMillis() - sp.getUpdated()) / 1000;
			// take the social network type only if the profile was updated within the last minute
			if (ts < 60) {
				this.snt = sp.getType();
			}
		}

	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public boolean isSntReposted() {
		return sntReposted;
	}

	public void setSntReposted(boolean sntReposted) {
		this.sntReposted = sntReposted;
	}

	public int getSntNumberOfFriends() {
		return sntNumberOfFriends;
	}

	public void setSntNumberOfFriends(int sntNumberOfFriends) {
		this.sntNumberOfFriends = sntNumberOfFriends;
	}

	public int getAcct_count() {
		return acct_count;
	}

	public void setAcct_count(int acct_count) {
		this.acct_count = acct_count;
	}

	/**
	 * Plain int increment with no bound check.
	 */
	public void incAcct_count() {
		this.acct_count++;
	}

	public List<String> getRssi() {
		return rssi;
	}

	public void setRssi(List<String> rssi) {
		this.rssi = rssi;
	}

	public void addRssi(String e) {
		this.rssi.add(e);
	}



	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}



	/**
	 * JsonIgnore keeps this getter out of Jackson serialization; the value it returns is just the
	 * mac.
	 */
	@JsonIgnore
	@Override
	public String getName() {
		return mac;
	}

	@Override
	public String toString() {
		// Leaves out the access point, flag, social network and rssi fields.
		return "Session [mac=" + mac + ", startTime=" + startTime + ", endTime=" + endTime + ", sent=" + sent + ", received=" + received + ", ip="
				+ ip + ", server=" + server + ", lastTime=" + lastTime + ", customerId=" + customerId + ", siteId=" + siteId + "]";
	}

	

}
