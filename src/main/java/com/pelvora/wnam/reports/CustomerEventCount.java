package com.pelvora.wnam.reports;

/**
 * Number of distinct devices with an event in the interval that ends at time (epoch milliseconds).
 */
public class CustomerEventCount {

	private final long time;
	private int count;

	public CustomerEventCount(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
