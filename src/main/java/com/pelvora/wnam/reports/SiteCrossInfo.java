/*
 * Tracks, for one site, its customers and sessions and how many of them also reached other sites.
 * Customers are incremented one at a time and sessions are added in batches. getPercent reports
 * the cross-site share of customers. siteName stays null until setSiteName is called, because the
 * constructor sets only the id.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.Utils;

public class SiteCrossInfo {
	private String siteId;
	private String siteName;
	private int customers; //всего пользователей
	private int sessions;
	private int crossCustomers; //с выходом на другие площадки
	private int crossSessions;
	
	public SiteCrossInfo(String siteId) {
		this.siteId = siteId;
	}
	
	public String getSiteId() {
		return siteId;
	}
	
	public String getSiteName() {
		return siteName;
	}
	
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public int getCustomers() {
		return customers;
	}

	public void setCustomers(int customers) {
		this.customers = customers;
	}

	public int getSessions() {
		return sessions;
	}

	public int getCrossCustomers() {
		return crossCustomers;
	}

	public int getCrossSessions() {
		return crossSessions;
	}

	public void incCustomers() {
		this.customers++;
	}

	public void addSessions(int sessions) {
		this.sessions += sessions;
	}

	public void incCrossCustomers() {
		this.crossCustomers++;
	}

	public void addCrossSessions(int sessions) {
		this.crossSessions += sessions;
	}
	
	public double getPercent() {
		// Passes the share to Utils.round with 1; e.g. 3 cross customers out of 8 give 37.5 before
		// rounding.
		return Utils.round((crossCustomers*100.0/customers),1);
	}
}
