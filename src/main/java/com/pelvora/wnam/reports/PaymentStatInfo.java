/*
 * Counts sessions, paid sessions and purchases, and sums paid amounts, for one reporting period
 * identified by a timestamp and a label. Callers either set totals directly or call the inc
 * methods once per event. getPercent then turns the paid share of sessions into a whole-number
 * percentage string.
 */
package com.pelvora.wnam.reports;

public class PaymentStatInfo {
	private long time;
	private String period;
	private long sessions;
	private long paidsessions;
	private long purchases;
	private double amount;
	public PaymentStatInfo() {};
	public PaymentStatInfo(long time, String period) {
		this.time = time;
		this.period = period;
	};
	public String getPercent() {
		// Divides in floating point before rounding; e.g. 1 paid session out of 3 gives 33.33 and
		// returns "33".
		return Math.round(100.0*paidsessions/sessions)+"";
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
	public long getSessions() {
		return sessions;
	}
	public void setSessions(long sessions) {
		this.sessions = sessions;
	}
	public void incSessions() {
		this.sessions++;
	}
	public long getPaidsessions() {
		return paidsessions;
	}
	public void setPaidsessions(long paidsessions) {
		this.paidsessions = paidsessions;
	}
	public void incPaidSessions() {
		this.paidsessions++;
	}
	public long getPurchases() {
		return purchases;
	}
	public void setPurchases(long purchases) {
		this.purchases = purchases;
	}
	public void incPurchases() {
		this.purchases++;
	}
	public void incAmount(double a) {
		// Goes through the accessor pair, so the running total is written by setAmount.
		this.setAmount(this.getAmount()+a);
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
}
