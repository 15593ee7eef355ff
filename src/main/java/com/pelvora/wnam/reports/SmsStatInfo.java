/*
 * Counts SMS messages sent, confirmed and delivered for one period identified by time and label,
 * one event at a time. The percent getters express confirmed and delivered as whole-number shares
 * of sent, and the limit is kept as a display string.
 */
package com.pelvora.wnam.reports;

public class SmsStatInfo {
	private long time;
	private String period;
	private String limit="0";
	private long sent;
	private long confirmed;
	private long delivered;

	public SmsStatInfo() {}
	public SmsStatInfo(long time, String period) {
		this.time = time;
		this.period = period;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getSent() {
		return sent;
	}
	public void incSent() {
		this.sent++;
	}
	public long getConfirmed() {
		return confirmed;
	}
	public void incConfirmed() {
		this.confirmed++;
	}
	public long getDelivered() {
		return delivered;
	}
	public void incDelivered() {
		this.delivered++;
	}
	public String getPercentc() {
		// E.g. 7 confirmed out of 8 sent gives 87.5, which Math.round turns into "88".
		return Math.round(100.0*confirmed/sent)+"";
	}
	public String getPercentd() {
		return Math.round(100.0*delivered/sent)+"";
	}
	public String getLimit() {
		// The default "0" is shown as a non-breaking space entity, so an unset or zero limit
		// renders as a blank HTML cell.
		return "0".equals(limit) ? "&nbsp;" : limit;
	}
	public void setLimit(String limit) {
		this.limit = limit;
	}
	
}
