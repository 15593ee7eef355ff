package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Serializable holder for one wireless network's settings on a site. Setters store values as
 * given, with no checks between the protection flag and the profile or key fields.
 */
public class SsidParams implements Serializable {
	
	private static final long serialVersionUID = 4461209132508013565L;

	private String ssid; //	 - имя сети
	private boolean enabled; //	 - доступность SSID (вкл/откл)
	private boolean broadcast; //	 - оповещение (вкл/откл)
	private boolean wpa2psk; //	 - защита (отключена/WPA/WPA2)
	private String wlaninterface; //	 - беспроводной интерфейс
	private String securityProfile; //	 - профиль безопасности (если защита имеет значение WPA | WPA2, воспользуйтеть этим полем, чтобы ввести имя профиля безопасности)
	private String pskkey; //	 - ключ PSK (если защита имеет значение WPA | WPA2, воспользуйтеть этим полем, чтобы ввести PSK)
	private String siteId;
	

	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isBroadcast() {
		return broadcast;
	}
	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}
	public boolean isWpa2psk() {
		return wpa2psk;
	}
	public void setWpa2psk(boolean wpa2psk) {
		this.wpa2psk = wpa2psk;
	}
	public String getWlaninterface() {
		return wlaninterface;
	}
	public void setWlaninterface(String wlaninterface) {
		this.wlaninterface = wlaninterface;
	}
	public String getSecurityProfile() {
		return securityProfile;
	}
	public void setSecurityProfile(String securityProfile) {
		this.securityProfile = securityProfile;
	}
	public String getPskkey() {
		return pskkey;
	}
	public void setPskkey(String pskkey) {
		this.pskkey = pskkey;
	}
	public String getSiteId() {
		return siteId;
	}
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	@Override
	public String toString() {
		// ssid and pskkey are wrapped in single quotes so empty values and edge spaces show. A
		// null prints as 'null', which looks the same as the text "null".
		return "SsidParams [siteId=" + siteId + ", ssid=" + "'" + ssid + "'" + ", enabled=" + enabled + ", broadcast=" + broadcast
				+ ", wpa2psk=" + wpa2psk + ", wlaninterface=" + wlaninterface + ", securityProfile=" + securityProfile
				+ ", pskkey=" + "'" + pskkey + "'" + "]";
	}
	
}
