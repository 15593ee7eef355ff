package com.pelvora.wnam.reports;

/**
 * Search for the users who reached an address (url: a host name or IP addresses) in the period.
 */
public class SearchReport extends TrafficReport {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
