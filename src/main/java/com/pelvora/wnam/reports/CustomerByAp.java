/*
 * Pairs a customer MAC with the MAC of an access point; the access point field uses
 * underscore-style accessors.
 */
package com.pelvora.wnam.reports;

public class CustomerByAp {

	private String mac;
	private String ap_mac;
	
	public void setMac(String mac){
		this.mac=mac;
	}
	public void setAp_mac(String ap_mac){
		this.ap_mac=ap_mac;
	}
	public String getMac() { return mac;}
	public String getAp_mac() { return ap_mac;}
	
}
