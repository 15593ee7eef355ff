/*
 * Holds the parameters of an SMS report: a period, a country limit, an undelivered limit, optional
 * start and end dates, and a confirmed flag. The numeric settings start at 5, 25 and 20 until set.
 * The two period getters turn the dates into display strings.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;

public class SmsReport {
	private int period = 5;
	private int countryLimit = 25;
	private int undeliveredLimit = 20;
	private Date startDate;
	private Date endDate;
	private boolean confirmed;

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
	
	public int getCountryLimit() {
		return countryLimit;
	}

	public void setCountryLimit(int countryLimit) {
		this.countryLimit = countryLimit;
	}
	
	public int getUndeliveredLimit() {
		return undeliveredLimit;
	}

	public void setUndeliveredLimit(int undeliveredLimit) {
		this.undeliveredLimit = undeliveredLimit;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getStartPeriod() {
		// A null date gives "" instead of being formatted. Otherwise the formatter comes from
		// DateUtils.getDateTimeFormat, fetched again on each call.
		return startDate != null ? DateUtils.getDateTimeFormat().format(startDate) : "";
	}
	public String getEndPeriod() {
		return endDate != null ? DateUtils.getDateTimeFormat().format(endDate) : "";
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}	
}
