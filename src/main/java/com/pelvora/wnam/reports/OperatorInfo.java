package com.pelvora.wnam.reports;

/**
 * Number of phones of one operator (or country) and their share of the total in percent. Sorts by
 * count, largest first.
 */
public class OperatorInfo implements Comparable<OperatorInfo> {

	private final String name;
	private int count;
	private double percent;

	public OperatorInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	@Override
	public int compareTo(OperatorInfo o) {
		return Integer.compare(o.count, count);
	}
}
