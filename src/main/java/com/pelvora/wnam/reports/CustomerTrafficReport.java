/*
 * Adds a customer id to the inherited site, interval and period fields, narrowing a traffic report
 * to one customer.
 */
package com.pelvora.wnam.reports;

/**
 * Traffic report for one customer.
 */
public class CustomerTrafficReport extends TrafficReport {

	private String customerId;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
}
