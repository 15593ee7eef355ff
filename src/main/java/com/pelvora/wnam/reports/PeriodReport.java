package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;

/**
 * Form of a report over a period. period is in hours back from now, 0 meaning the start and end
 * strings from the form; startDate and endDate are filled from them by the controller. type is set
 * by the form's submit and cleared when the report fails, so the view shows data only while it is set.
 */
public class PeriodReport {

	private int period;
	private String start;
	private String end;
	private Date startDate;
	private Date endDate;
	private String type;

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStartPeriod() {
		return startDate != null ? DateUtils.getDateTimeFormat().format(startDate) : "";
	}

	public String getEndPeriod() {
		return endDate != null ? DateUtils.getDateTimeFormat().format(endDate) : "";
	}
}
