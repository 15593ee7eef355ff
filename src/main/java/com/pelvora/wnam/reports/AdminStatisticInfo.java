/*
 * Serializable holder of two admin-level totals: the number of companies and the number of web
 * interface users. Each is set and read as a plain int.
 */
package com.pelvora.wnam.reports;

import java.io.Serializable;

public class AdminStatisticInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int companyCount;
	private int webinterfaceuserCount;

	public int getWebinterfaceuserCount() {
		return webinterfaceuserCount;
	}

	public void setWebinterfaceuserCount(int webinterfaceuserCount) {
		this.webinterfaceuserCount = webinterfaceuserCount;
	}

	public int getCompanyCount() {
		return companyCount;
	}

	public void setCompanyCount(int companyCount) {
		this.companyCount = companyCount;
	}
}
