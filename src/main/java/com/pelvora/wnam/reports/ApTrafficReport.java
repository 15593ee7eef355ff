/*
 * Extends TrafficReport with the MAC of a single access point to report on.
 */
package com.pelvora.wnam.reports;

public class ApTrafficReport extends TrafficReport {

	private String apMac;

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}
	
}
