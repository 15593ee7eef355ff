/*
 * Holds one access point's availability figures for a report row. It computes nothing:
 * statusCount, statusSum and availability are set separately by the caller and are not checked
 * against each other. Only the MAC and name come from the constructor. Site, counts, state, time
 * and the printed online/offline texts stay null, zero or false until their setters run.
 */
package com.pelvora.wnam.reports;

/**
 * Availability of one access point over a period, from its status samples: statusCount samples of
 * which statusSum were online, availability in whole percent, the newest sample's state and time
 * (epoch seconds), and the online/offline time as printed.
 */
public class ApAvailabilityCount {

	private String apMac;
	private String apName;
	private String site;
	private String siteName;
	/**
	 * Sample count and online sample count. For example, 45 online out of 60 samples corresponds
	 * to an availability of 75.
	 */
	private int statusCount;
	private int statusSum;
	private int availability;
	private boolean onlineNow;
	/**
	 * Epoch seconds rather than milliseconds, so multiply by 1000 before building a Date from it.
	 */
	private long lastChecked;
	/**
	 * Already formatted for display, so they are shown as stored rather than parsed.
	 */
	private String online;
	private String offline;

	/**
	 * Only these two fields are set here. Every other field keeps its Java default until a setter
	 * runs.
	 */
	public ApAvailabilityCount(String apMac, String apName) {
		this.apMac = apMac;
		this.apName = apName;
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

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public int getStatusCount() {
		return statusCount;
	}

	public void setStatusCount(int statusCount) {
		this.statusCount = statusCount;
	}

	public int getStatusSum() {
		return statusSum;
	}

	public void setStatusSum(int statusSum) {
		this.statusSum = statusSum;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public boolean isOnlineNow() {
		return onlineNow;
	}

	public void setOnlineNow(boolean onlineNow) {
		this.onlineNow = onlineNow;
	}

	public long getLastChecked() {
		return lastChecked;
	}

	public void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getOffline() {
		return offline;
	}

	public void setOffline(String offline) {
		this.offline = offline;
	}
}
