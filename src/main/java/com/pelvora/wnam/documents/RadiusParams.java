/*
 * Carries RADIUS settings as a serializable bean: attribute names for authentication, CoA and MAC
 * authentication, a port, a shared secret and a billing id. Every String field starts as an empty
 * string rather than null, so a freshly built instance can be read without null checks.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

public class RadiusParams  implements Serializable
{
	private static final long serialVersionUID = -7088299703188521582L;

	private String		authattr = "";
	private String		coaattr  = "";
	/**
	 * Defaults to 1700; setPort does no range check, so any int is stored as given.
	 */
	private int			port     = 1700;
	private String      secret   = "";
	/**
	 * MAC authentication is off (false) by default; the MAC attribute name next to it starts
	 * empty.
	 */
	private boolean     macauth;
	private String      macauthattr = "";
	private String      billingId = "";
	
	public RadiusParams() { }

	public String getAuthattr() {
		return authattr;
	}

	public void setAuthattr(String authattr) {
		this.authattr = authattr;
	}

	public String getCoaattr() {
		return coaattr;
	}

	public void setCoaattr(String coaattr) {
		this.coaattr = coaattr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getBillingId() {
		return billingId;
	}

	public void setBillingId(String billingId) {
		this.billingId = billingId;
	}

	public boolean isMacauth() {
		return macauth;
	}

	public void setMacauth(boolean macauth) {
		this.macauth = macauth;
	}

	public String getMacauthattr() {
		return macauthattr;
	}

	public void setMacauthattr(String macauthattr) {
		this.macauthattr = macauthattr;
	}

}
