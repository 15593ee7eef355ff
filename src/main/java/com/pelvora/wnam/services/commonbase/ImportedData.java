/*
 * Response body of the single-customer post; postCustomer copies its remote system name and
 * imported value onto the customer before saving it.
 */
package com.pelvora.wnam.services.commonbase;

public class ImportedData {

	private String remotesystem;

	private long imported;

	public ImportedData() {
	}

	public ImportedData(String remotesystem, long imported) {
		this.remotesystem = remotesystem;
		this.imported = imported;
	}

	public String getRemotesystem() {
		return remotesystem;
	}

	public void setRemotesystem(String remotesystem) {
		this.remotesystem = remotesystem;
	}

	public long getImported() {
		return imported;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

}
