/*
 * Holds the bytes received and sent for one access point and presents them scaled to a chosen unit
 * and as shares of the total.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.utils.Utils;

public class ApTraffic {

	private String apMac;
	private String apName;
	private String siteName;
	private long received;
	private long sent;
	private Units unit;
	
	public ApTraffic(String apMac, String apName, long received, long sent) {
		this.apMac = apMac;
		this.apName = apName;
		this.received = received;
		this.sent = sent;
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

	public long getReceived() {
		return received;
	}

	/**
	 * Needs setUnit to be called first, because the unit converts the raw value before it is
	 * rounded to three decimals.
	 */
	public double getReceivedUnit() {
		return Utils.round(unit.getValue(received), 3);
	}
	
	public void setReceived(long received) {
		this.received = received;
	}

	public long getSent() {
		return sent;
	}

	public double getSentUnit() {
		return Utils.round(unit.getValue(sent), 3);
	}

	public void setSent(long sent) {
		this.sent = sent;
	}

	public void setUnit(Units unit) {
		this.unit = unit;
	}

	public Units getUnit() {
		return unit;
	}

	/**
	 * Share of received bytes in all traffic, to two decimals; for example, 300 received and 100
	 * sent give 75.0. It is 0 when both values are zero.
	 */
	public double getPercentReceived() {
		long all = received+sent;
		return all > 0 ?  Utils.round(100.0*received/(received+sent), 2) : 0;
	}
	
	/**
	 * Mirror of getPercentReceived, so the two add up to 100 apart from rounding.
	 */
	public double getPercentSent() {
		long all = received+sent;
		return all > 0 ?  Utils.round(100.0*sent/(received+sent), 2) : 0;
	}
}
