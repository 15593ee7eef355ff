/*
 * Response body of the batch post; postAllCustomers adds the imported value from each page's
 * response to its exported total.
 */
package com.pelvora.wnam.services.commonbase;

public class UpdateData {

	private int imported;

	private int exists;

	public UpdateData() {
	}

	public UpdateData(int imported, int exists) {
		this.imported = imported;
		this.exists = exists;
	}

	public int getImported() {
		return imported;
	}

	public void setImported(int imported) {
		this.imported = imported;
	}

	public int getExists() {
		return exists;
	}

	public void setExists(int exists) {
		this.exists = exists;
	}

}
