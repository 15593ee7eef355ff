package com.pelvora.wnam.reports;

/**
 * The phone and creation time (epoch milliseconds) of a customer, read from the customers collection.
 */
public class CustomerPhone {

	private String id;
	private String phone;
	private long createDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
