/*
 * Extends PeriodReport with text filters for ad company, site and advertiser, plus an int
 * interval. All are stored as given, with no checks.
 */
package com.pelvora.wnam.reports;

public class AdvTimeReport extends PeriodReport {

	private String advCompany;
	private String site;
	private String advertiser;
	private int interval; 
	
	public String getAdvCompany() {
		return advCompany;
	}

	public void setAdvCompany(String advCompany) {
		this.advCompany = advCompany;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getAdvertiser() {
		return advertiser;
	}

	public void setAdvertiser(String advertiser) {
		this.advertiser = advertiser;
	}

}
