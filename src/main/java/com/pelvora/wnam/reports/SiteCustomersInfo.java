package com.pelvora.wnam.reports;

/**
 * Number of sessions one customer had on one site (an aggregation result).
 */
public class SiteCustomersInfo {

	private String siteId;
	private String customerId;
	private int sessions;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public int getSessions() {
		return sessions;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}
}
