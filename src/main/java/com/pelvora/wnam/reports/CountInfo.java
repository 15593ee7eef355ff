package com.pelvora.wnam.reports;

/**
 * A named count, such as the number of customers speaking one language.
 */
public class CountInfo {

	private final String name;
	private int count;

	public CountInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void incCount() {
		count++;
	}

	public void incCount(int value) {
		count += value;
	}
}
