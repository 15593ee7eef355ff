/*
 * Serializable summary of one site owner's statistics: total sites, active sites, SMS sent and
 * verified, and two form strings. It is a plain holder with no derived values.
 */
package com.pelvora.wnam.reports;

import java.io.Serializable;

public class SiteOwnerStatisticInfo implements Serializable{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1489401200461260392L;
	private int sites;
	private int active_sites;
	private int sms_send;
	private int sms_verified;
	private String sms_form;
	private String redirect_form;

	public int getSites() {
		return sites;
	}
	public void setSites(int sites) {
		this.sites = sites;
	}
	public int getActive_sites() {
		return active_sites;
	}
	public void setActive_sites(int active_sites) {
		this.active_sites = active_sites;
	}
	public int getSms_send() {
		return sms_send;
	}
	public void setSms_send(int sms_send) {
		this.sms_send = sms_send;
	}
	public int getSms_verified() {
		return sms_verified;
	}
	public void setSms_verified(int sms_verified) {
		this.sms_verified = sms_verified;
	}
	public String getSms_form() {
		return sms_form;
	}
	public void setSms_form(String sms_form) {
		this.sms_form = sms_form;
	}
	public String getRedirect_form() {
		return redirect_form;
	}
	public void setRedirect_form(String redirect_form) {
		this.redirect_form = redirect_form;
	}
}
