/*
 * Immutable holder of a start and end Date. The getters return the stored Date objects themselves.
 */
package com.pelvora.wnam.reports;

import java.util.Date;

/**
 * The dates a scheduled report covers.
 */
public class Period {

	private final Date startDate;
	private final Date endDate;

	public Period(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
