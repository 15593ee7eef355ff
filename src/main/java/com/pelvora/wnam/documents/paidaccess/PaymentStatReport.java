/*
 * Extends TrafficReport with one extra string property, expand_by, exposed through a getter and
 * setter.
 */
package com.pelvora.wnam.documents.paidaccess;

import com.pelvora.wnam.reports.TrafficReport;

public class PaymentStatReport extends TrafficReport {
	private String expand_by;

	public void setExpand_by(String expand_by) {
		this.expand_by = expand_by;
	}

	public String getExpand_by() {
		return expand_by;
	}
}
