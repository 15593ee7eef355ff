package com.pelvora.wnam.reports;

/**
 * Search for sessions by MAC, phone, session id, IP or access point MAC; at most limit sessions are
 * shown.
 */
public class SearchSessReport extends TrafficReport {

	private String mac;
	private String phone;
	private String sess_id;
	private String ip;
	private String apmac;
	private int limit = 100;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSess_id() {
		return sess_id;
	}

	public void setSess_id(String sess_id) {
		this.sess_id = sess_id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getApmac() {
		return apmac;
	}

	public void setApmac(String apmac) {
		this.apmac = apmac;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
