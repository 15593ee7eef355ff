/*
 * Adds an expand_by string option to the TrafficReport parameters.
 */
package com.pelvora.wnam.reports;

public class SmsStatReport extends TrafficReport {
	private String expand_by;

	public void setExpand_by(String expand_by) {
		this.expand_by = expand_by;
	}
	public String getExpand_by() {
		return expand_by;
	}

}
