/*
 * Carries one site's row for a site listing: identity, name, comments, address, subnet, tag, AS IP
 * and AS name, coordinates and an enabled flag. Most getters return fields as stored. The AS
 * getters and getCoordinates never return null: missing values come back as empty strings or an
 * empty Coordinates object.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.Coordinates;

public class SiteListInfo {
	private String siteId;
	private String siteName;
	private String siteComments;
	private String siteAddress;
	private String siteSubnet;
	private String siteTag;
	private String siteAsIP;
	private String siteAsName;
	private Coordinates coordinates;
	private boolean enabled;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteComments() {
		return siteComments;
	}

	public void setSiteComments(String siteComments) {
		this.siteComments = siteComments;
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public void setSiteAddress(String siteAddress) {
		this.siteAddress = siteAddress;
	}

	public String getSiteSubnet() {
		return siteSubnet;
	}

	public void setSiteSubnet(String siteSubnet) {
		this.siteSubnet = siteSubnet;
	}

	public String getSiteTag() {
		return siteTag;
	}

	public void setSiteTag(String siteTag) {
		this.siteTag = siteTag;
	}

	public String getSiteAsIP() {
		// A null field is returned as ""; other string getters such as getSiteTag return the
		// stored value, which may be null.
		return siteAsIP==null ? "" : siteAsIP;
	}

	public void setSiteAsIP(String siteAsIP) {
		this.siteAsIP = siteAsIP;
	}

	public String getSiteAsName() {
		return siteAsName==null ? "" : siteAsName;
	}

	public void setSiteAsName(String siteAsName) {
		this.siteAsName = siteAsName;
	}

	public Coordinates getCoordinates() {
		// A new Coordinates("","") is built on each call while none is set. It is not stored, so
		// changes to it do not reach this object.
		return coordinates==null ? new Coordinates("","") : coordinates;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
