/*
 * Carries one phone number's usage summary for reports: a device count, a device list already
 * rendered as a string, and first and last use as preformatted strings. The nested Request enum
 * names three query modes, BY_DEV, BY_PHONE and FULL, which this class does not read itself.
 */
package com.pelvora.wnam.reports;

public class PhoneInfo {
	public enum Request {
		BY_DEV, BY_PHONE, FULL
	}

	private String number;
	private int num_devices;
	private String list_devices;
	private String first_use;
	private String last_use;

	public String getFirst_use() {
		return first_use;
	}

	public void setFirst_use(String first_use) {
		this.first_use = first_use;
	}

	public String getLast_use() {
		return last_use;
	}

	public void setLast_use(String last_use) {
		this.last_use = last_use;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getNum_devices() {
		return num_devices;
	}

	public void setNum_devices(int num_devices) {
		this.num_devices = num_devices;
	}

	public String getList_devices() {
		return list_devices;
	}

	public void setList_devices(String list_devices) {
		this.list_devices = list_devices;
	}
}
