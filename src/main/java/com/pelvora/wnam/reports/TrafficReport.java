package com.pelvora.wnam.reports;

/**
 * Period report narrowed to a site ("0" means all sites) and split into intervals of the given
 * number of minutes.
 */
public class TrafficReport extends PeriodReport {

	private String site = "0";
	private int interval = 60;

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
}
