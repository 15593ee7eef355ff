package com.pelvora.wnam.reports;

/**
 * A span of time in epoch milliseconds, start inclusive, end exclusive.
 */
public class TimePeriod {

	private final long startTime;
	private final long endTime;

	public TimePeriod(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
