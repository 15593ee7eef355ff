/*
 * Serializable carrier for one notification event: its type, the client MAC and IP, the access
 * point MAC and the site id. The type and site id are fixed at construction, while the MAC, IP and
 * access point MAC can be reassigned later through setters.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

public class Notification implements Serializable {
	private static final long serialVersionUID = 5572413159272785146L;
	private final NotificationType type;
	private String mac;
	private String ip;
	private String apMac;
	private final String siteId;

	public Notification(final NotificationType type, final String mac, final String ip,
			final String apMac, final String siteId) {
		this.type = type;
		this.mac = mac;
		this.ip = ip;
		this.apMac = apMac;
		this.siteId = siteId;
	}

	public NotificationType getType() {
		return type;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
