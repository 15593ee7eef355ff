/*
 * Accumulates per-phone statistics for display. Callers add timestamps, MACs and status entries,
 * and the getters render them as HTML-ready strings. addTime widens the from/to range, and addMac
 * collects distinct MACs in a set. setStatusT and setStatusC both append lines to one
 * "<br/>"-joined status text, so the order of those calls is the order of the lines shown.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.DateUtils;

import java.util.HashSet;
import java.util.Set;

import org.springframework.util.StringUtils;

public class FailedPhoneStat {
	private String phone;
	private long from;
	private long to;
	private int count;
	private Set<String> mac = new HashSet<String>();
	private String statusT="";

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public Set<String> getMac() {
		return mac;
	}
	public void setMac(Set<String> mac) {
		this.mac = mac;
	}
	public void addMac(String mac) {
		this.mac.add(mac);
	}
	public void incCount() {
		count++;
	}
	public void addTime(long t) {
		// Zero means no time has been recorded yet, so the first addTime sets both bounds; e.g.
		// times 500 then 200 give from=200 and to=500.
		if (from==0 || from > t) from = t;
		if (to==0 || to < t ) to = t;
	}
	public String getSfrom() {
		return DateUtils.dtf(from);
	}
	public String getSto() {
		return DateUtils.dtf(to);
	}
	public String getSmac() {
		return StringUtils.collectionToDelimitedString(mac, "<br/>");
	}
	public String getStatusT() {
		return statusT;
	}
	public void setStatusT(int status, int delay) {
		// Status 1 with delay 120 reads "Delivered in 120 ms."; any other status, e.g. 3, gives
		// "NotDelivered[3] in 120 ms.".
		String k = ""+(status == 1 ? "Delivered" : "NotDelivered["+status+"]")+" in "+delay+" ms.";
		if(statusT.length()>0) statusT += "<br/>"+k;
		else statusT = k;
	}
	public void setStatusC(long delay) {
		String k = "Confirmed in "+delay+" ms.";
		if(statusT.length()>0) statusT += "<br/>"+k;
		else statusT = k;
	}	
}
