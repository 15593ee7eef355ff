/*
 * Holds how many users fall into a range of return counts from min to max, and builds a display
 * label for that range.
 */
package com.pelvora.wnam.reports;

public class ReturnCustomersInfo {
	private int users;
	private long min;
	private long max;

	public ReturnCustomersInfo() {
	};

	public ReturnCustomersInfo(long min, long max) {
		this.min = min;
		this.max = max;
	};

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

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public String getReturns() {
		// The order of checks matters. 0..0 is the total-unique row, and equal bounds give a
		// single number such as "3". A zero min with a nonzero max gives "более" plus max, e.g.
		// 0..10 reads "более 10". Anything else is "min - max".
		if (this.min == 0 && this.max == 0)
			return "Всего уникальных";
		if (this.min == this.max)
			return this.min + "";
		if (this.min == 0)
			return "более " + this.max;
		return this.min + " - " + this.max;

	}

	@Override
	public String toString() {
		return "ReturnCustomersInfo [users=" + users + ", min=" + min
				+ ", max=" + max + "]";
	}

}
