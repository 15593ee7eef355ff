/*
 * Adds an ad unit and an expand_by choice, both plain text, to what TrafficReport already carries.
 */
package com.pelvora.wnam.reports;

public class AdStatReport extends TrafficReport {

	private String expand_by;
	private String adunit;
	
	public void setAdunit(String adunit) {
		this.adunit = adunit;
	}

	public String getAdunit() {
		return adunit;
	}

	public void setExpand_by(String expand_by) {
		this.expand_by = expand_by;
	}

	public String getExpand_by() {
		return expand_by;
	}

}
