/*
 * Wraps a Customer for reports. Identity fields such as id, MAC, phone, client id and owner pass
 * through to the customer, while traffic totals, a session count, vendor, operator, tariff labels
 * and a voucher are kept alongside it. The pass-through methods read the customer directly, so one
 * must be set before they are used. Sorting puts wrappers with more sessions first.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.documents.Voucher;

public class CustomerWrapper implements Comparable<CustomerWrapper>{

	private Customer customer;
	private long received;
	private long sent;
	private int sessions;
	private String vendor;
	/**
	 * Starts as an empty string, not null.
	 */
	private String operator = "";
	private String strPaidAtSite;
	private String strTariff;
	private String strTariffElement;
	private Voucher voucher;
	
	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public String getId() {
		return customer.getId();
	}
	
	public String getMac(){
		return customer.getMac();
	}
	
	public String getPhone(){
		return customer.getPhone();
	}
	
	public String getDhcp(){
		return customer.getClientId();
	}
	
	public long getReceived() {
		return received;
	}
	public void setReceived(long received) {
		this.received = received;
	}
	public long getSent() {
		return sent;
	}
	public void setSent(long sent) {
		this.sent = sent;
	}
	
	public int getSessions() {
		return sessions;
	}
	
	public void setSessions(int sessions) {
		this.sessions = sessions;
	}
	
	/**
	 * Converts bytes to megabytes rounded to the nearest whole number; for example, 1572864 bytes
	 * give 1.5, which rounds to 2.
	 */
	public long getReceivedMb(){
		return Math.round(received/(1024*1024d));
	}
	
	public long getSentMb(){
		return Math.round(sent/(1024*1024d));
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	/**
	 * Counts as blocked only when a block exists and its until value is non-zero.
	 */
	public boolean isBlocked() {
		return customer.getBlock() != null && customer.getBlock().getUntil() != 0;
	}
	
	public String getOperator() {
		return operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public String getOwner() {
		return customer.getOwner();
	}
	
	/**
	 * Writes through to the wrapped customer, so the change shows on the Customer itself.
	 */
	public void setOwner(String owner) {
		customer.setOwner(owner);
	}
	
	public String getStrPaidAtSite() {
		return strPaidAtSite;
	}
	
	public void setStrPaidAtSite(String strPaidAtSite) {
		this.strPaidAtSite = strPaidAtSite;
	}
	
	public String getStrTariff() {
		return strTariff;
	}
	
	public void setStrTariff(String strTariff) {
		this.strTariff = strTariff;
	}
	
	public String getStrTariffElement() {
		return strTariffElement;
	}
	
	public void setStrTariffElement(String strTariffElement) {
		this.strTariffElement = strTariffElement;
	}
	
	public Voucher getVoucher() {
		return voucher;
	}
	
	public void setVoucher(Voucher voucher) {
		this.voucher = voucher;
	}
	
	/**
	 * Returns an empty string, not null, when no voucher is set.
	 */
	public String getVoucherCode() {
		return voucher != null ? voucher.getCode() : "";
	}
	
	@Override
	public int compareTo(CustomerWrapper o) {
		if (o.sessions > sessions) {
			return 1;
		} else if (o.sessions < sessions) {
			return -1;
		} else {
			return 0;
		}
	}
	
}
