/*
 * Adds a settable range label that getRange returns, null until set.
 */
package com.pelvora.wnam.reports;

public class TotalTrafficInfo extends RangeTrafficInfo {

	private String range;

	@Override
	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
}
