/*
 * Holds one day's consolidated figures: traffic in and out, new and total customers, average
 * session length, download speeds and a redirect count, all filled through setters. Besides plain
 * accessors, it renders the session length, stored in seconds, as an hh:mm:ss string.
 */
package com.pelvora.wnam.reports;

public class MskDitConsolidatedItem {
	public MskDitConsolidatedItem () {
		
	}
	private String day;
	private long trafficIn;
	private long trafficOut;
	private int newCust;
	private int totalCust;
	private int avgSessionLen;
	private int avgDownloadSpeed;
	private int peakDownloadSpeed;
	private int redirects;
	
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public long getTrafficIn() {
		return trafficIn;
	}
	public void setTrafficIn(long trafficIn) {
		this.trafficIn = trafficIn;
	}
	public long getTrafficOut() {
		return trafficOut;
	}
	public void setTrafficOut(long trafficOut) {
		this.trafficOut = trafficOut;
	}
	public int getNewCust() {
		return newCust;
	}
	public void setNewCust(int newCust) {
		this.newCust = newCust;
	}
	public int getTotalCust() {
		return totalCust;
	}
	public void setTotalCust(int totalCust) {
		this.totalCust = totalCust;
	}
	public int getAvgSessionLen() {
		return avgSessionLen;
	}
	public void setAvgSessionLen(int avgSessionLen) {
		this.avgSessionLen = avgSessionLen;
	}
	/**
	 * Splits whole seconds into hours, minutes and remaining seconds; e.g. 3725 gives h=1,
	 * m=(3725-3600)/60=2 and s=3725-3600-120=5, formatted as "01:02:05". Hours are not wrapped at
	 * 24, so 90000 gives "25:00:00".
	 */
	public String getAvgSessionLenS() {
		int h = avgSessionLen / 3600;
		int m = (avgSessionLen - 3600 * h) / 60;
		int s = avgSessionLen - 3600*h - 60*m;
		return String.format("%02d:%02d:%02d", h, m, s );
	}
	public int getAvgDownloadSpeed() {
		return avgDownloadSpeed;
	}
	public void setAvgDownloadSpeed(int avgDownloadSpeed) {
		this.avgDownloadSpeed = avgDownloadSpeed;
	}
	public int getPeakDownloadSpeed() {
		return peakDownloadSpeed;
	}
	public void setPeakDownloadSpeed(int peakDownloadSpeed) {
		this.peakDownloadSpeed = peakDownloadSpeed;
	}
	public int getRedirects() {
		return redirects;
	}
	public void setRedirects(int redirects) {
		this.redirects = redirects;
	}
	@Override
	public String toString() {
		// Leaves out the download speed fields and prints the formatted session length instead of
		// the stored seconds.
		return "MskDitConsolidatedItem [day=" + day + ", trafficIn="
				+ trafficIn + ", trafficOut=" + trafficOut + ", newCust="
				+ newCust + ", totalCust=" + totalCust + ", avgSessionLen='"
				+ getAvgSessionLenS() + "', redirects=" + redirects + "]";
	}
	
}
