/*
 * Carries the raw parameters of a captive portal request: check() decides whether enough was
 * supplied, optionally filling the client identity from the ARP table, and copyToConnectionInfo()
 * moves the values onto a ConnectionInfo.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;

public class CpRequestItem {
	public String client_identity;
	public String site_id;
	public String domain;
	public String ap_identity;
	public String ssid;
	public String dst;
	public String server_identity;
	public String server_identity2;
	public String username;
	public String ip;
	public String server;
	public boolean minibrowser = false;
	public String key = "";
	public AccessServer.Vendor vendor;
	public String lang;
	public String form;
	public Site site;
	
	public boolean check() {
		// When username is missing and the flag is on, it is looked up from the ARP entry for the
		// client IP, except for the loopback address.
		if (username == null && !"127.0.0.1".equals(ip) && lan_arp) {
			username = Utils.getArpEntry(ip);
			System.out.println("lan_arp for IP=" + ip + " returns " + username);
		}
		return username != null && ip != null && server != null && server_identity != null;
	}

	/**
	 * Shared by all instances and false by default, so ARP lookup stays off until it is set.
	 */
	static boolean lan_arp; // Do reverse ARP resolution for local IPs
	
	void copyToConnectionInfo(ConnectionInfo ci) {
		// username is used as the MAC as well as the username.
		ci.setMac(username).setUsername(username).setIp(ip)
			.setSessionId(domain); // domain = session_id 
		if (ci.getPhone() == null) ci.setPhone("");
		// A resolved Site object takes precedence over the raw site_id parameter.
		if (site != null)
			ci.setSite(site.getId());
		else
			ci.setSite(site_id);
		ci.setServer(server).setServerVendor(vendor)
			.setClientId(client_identity).setServerIdentity(server_identity).setServerIdentity2(server_identity2)
			.setApMac(Utils.macAddressNormalize(ap_identity)).setSsid(ssid)
			.setDomain(domain).setDst(dst).setMinibrowser(minibrowser);
		if (lang != null) ci.setLang(lang);
	}

}
