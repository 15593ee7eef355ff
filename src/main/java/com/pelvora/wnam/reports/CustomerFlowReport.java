package com.pelvora.wnam.reports;

/**
 * Customer report of the flows to one address (url).
 */
public class CustomerFlowReport extends CustomerTrafficReport {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
