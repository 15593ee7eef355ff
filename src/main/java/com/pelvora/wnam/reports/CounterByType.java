/*
 * Holds per-type counter values for one time span in three arrays indexed by CounterType ordinal:
 * two of ints and one of floats. The getters hand out the arrays themselves, so callers fill them
 * in place. getPeriod and toString format the span with the shared time format.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.utils.DateUtils;

import java.text.SimpleDateFormat;

public class CounterByType {

	/**
	 * Sized once to the number of counter types, so index i matches CounterType.values()[i].
	 */
	private int[] valuesT = new int[CounterType.values().length];
	private int[] valuesM = new int[CounterType.values().length];
	private float[] valuesA = new float[CounterType.values().length];

	private long startTime;
	private long endTime;
	
	public CounterByType(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int[] getValuesT() {
		return valuesT;
	}

	public int[] getValuesM() {
		return valuesM;
	}

	public float[] getValuesA() {
		return valuesA;
	}

	public String getPeriod() {
		SimpleDateFormat timeFormat = DateUtils.getTimeFormat();
		return timeFormat.format(startTime) + "-" + timeFormat.format(endTime);
	}

	@Override
	public String toString() {
		StringBuilder dT = new StringBuilder();
		for (int i = 0; i < valuesT.length; i++) {
			dT.append(CounterType.values()[i].name()).append("=").append(valuesT[i]).append(" ");
		}
		// Only the valuesT array appears in this text.
		return getPeriod() + "[" + dT + "]";
	}
}
