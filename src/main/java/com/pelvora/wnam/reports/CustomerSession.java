/*
 * Holds a customer id, a start time, a MAC and a fresh flag for one session. Only the customer id
 * can be set through the methods of this class.
 */
package com.pelvora.wnam.reports;

public class CustomerSession {

	private String customerId;
	private long startTime;
	private String mac;
	private boolean fresh;
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getMac() {
		return mac;
	}
	
	public boolean isFresh() {
		return fresh;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public void setCustomerId(String customerId){
		this.customerId=customerId;
	}

	
}
