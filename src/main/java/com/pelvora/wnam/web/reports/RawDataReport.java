/*
 * Traffic report form bean with one added string field, reptype, and its getter and setter.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.reports.TrafficReport;

public class RawDataReport extends TrafficReport {

	private String reptype;
	
	public String getReptype() {
		return reptype;
	}

	public void setReptype(String reptype) {
		this.reptype = reptype;
	}

}
