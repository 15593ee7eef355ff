/*
 * Checked exception whose status, fixed in the constructor, tells why a licence check failed.
 */
package com.pelvora.wnam.services;

public class LicensingException extends Exception {

	private static final long serialVersionUID = -8437314196804717592L;

	public enum status {
		SERVER_NOT_REACHABLE, REVOKED, CERTPROBLEM, WRONGKEY, PARSEPROBLEM
	};

	status s;

	public LicensingException(status s) {
		super();
		this.s = s;
	}

	public status getStatus() {
		return s;
	}
}
