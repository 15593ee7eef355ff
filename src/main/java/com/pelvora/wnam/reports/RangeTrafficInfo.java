/*
 * Represents one bucket of a distribution, bounded by min and max, with a user count and a
 * percentage that callers set. The same bucket can be labelled three ways: through
 * Utils.sizeFormat, as a raw "min ... max" pair, or through Utils.periodFormat. In both formatted
 * labels, a zero min selects the first-bucket wording. A max equal to 30 * 24 * 3600 (2592000)
 * selects the "более" wording.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.Utils;

public class RangeTrafficInfo {

	private int percent;
	private int users;
	private long min;
	private long max;

	public RangeTrafficInfo() {
	}

	public RangeTrafficInfo(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public RangeTrafficInfo(long min, long max, int users) {
		this.min = min;
		this.max = max;
		this.users = users;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public void incUsers() {
		this.users++;
	}

	public void incUsers(int users) {
		this.users += users;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public String getRange() {
		// The min check runs first, so a bucket with min 0 and max 2592000 gets the "до" label,
		// not the "более" one.
		if (min == 0)
			return "до " + Utils.sizeFormat(max);
		else if (max == 30 * 24 * 3600)
			return "более " + Utils.sizeFormat(min);
		else
			return Utils.sizeFormat(min) + " - " + Utils.sizeFormat(max);
	}

	public String getNegative_range() {
		return this.min +" ... "+this.max;
	}

	public String getPeriod_range() {
		// Unlike getRange, a zero min ignores max here and always reads "0 сек.".
		if (min == 0)
			return "0 сек.";
		else if (max == 30 * 24 * 3600)
			return "более " + Utils.periodFormat(min);
		else
			return Utils.periodFormat(min) + " - " + Utils.periodFormat(max);

	}

	@Override
	public String toString() {
		return "RangeTrafficInfo [percent=" + percent + ", users=" + users
				+ ", min=" + min + ", max=" + max + "]";
	}
}
