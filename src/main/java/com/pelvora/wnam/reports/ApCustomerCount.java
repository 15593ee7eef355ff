/*
 * Holds a customer count for one access point, identified by MAC and name. The constructor leaves
 * the site name and percent unset, so the caller must fill them in. The percent is stored as given
 * and is not derived from the count.
 */
package com.pelvora.wnam.reports;

public class ApCustomerCount {

	private String apMac;
	private String apName;
	private String siteName;
	private int customerCount;
	private double percent;
	
	public ApCustomerCount(String apMac, String apName, int customerCount) {
		this.apMac = apMac;
		this.apName = apName;
		this.customerCount = customerCount;
	}

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public int getCustomerCount() {
		return customerCount;
	}

	public void setCustomerCount(int customerCount) {
		this.customerCount = customerCount;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}
	
	
}
