/*
 * Holds per-site traffic totals (sessions, received and sent bytes, new and total customers) as a
 * Jackson-mapped bean. Four fields carry @JsonProperty names that differ from their Java names, so
 * JSON uses site_id, rx_bytes, tx_bytes and newcustomers. The sessions and customers fields keep
 * their own names.
 */
package com.pelvora.wnam.reports;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SiteTrafficInfo {
	/**
	 * Renaming the Java field leaves the JSON key as is; changing this value changes the key.
	 */
	@JsonProperty(value="site_id")
	private String siteId;
	private int sessions;
	@JsonProperty(value="rx_bytes")
	private long received;
	@JsonProperty(value="tx_bytes")
	private long sent;
	@JsonProperty(value="newcustomers")
	private int newCustomers;
	private int customers;
	
	public String getSiteId() {
		return siteId;
	}
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	public int getSessions() {
		return sessions;
	}
	public void setSessions(int sessions) {
		this.sessions = sessions;
	}
	public long getReceived() {
		return received;
	}
	public void setReceived(long received) {
		this.received = received;
	}
	public long getSent() {
		return sent;
	}
	public void setSent(long sent) {
		this.sent = sent;
	}
	public int getNewCustomers() {
		return newCustomers;
	}
	public void setNewCustomers(int newCustomers) {
		this.newCustomers = newCustomers;
	}
	public int getCustomers() {
		return customers;
	}
	public void setCustomers(int customers) {
		this.customers = customers;
	}
}
