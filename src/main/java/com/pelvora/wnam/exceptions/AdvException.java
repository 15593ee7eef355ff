/*
 * Checked exception carrying a Reason code and the AdvCompany it concerns; with the no-argument
 * constructor both stay null.
 */
package com.pelvora.wnam.exceptions;

import com.pelvora.wnam.AdvCompany;

public class AdvException extends Exception {
	private static final long serialVersionUID = 23145323644019L;

	public enum Reason {
		NO_ADV,
		NO_BLOCK,
		ERROR,
		NO_COOKIE
	}

	private Reason reason;

	private AdvCompany advCompany;

	public AdvException() {
		super();
	}

	/**
	 * No message is passed to Exception, so getMessage() returns null; callers read getReason().
	 */
	public AdvException(Reason cause, AdvCompany advCompany) {
		this.reason = cause;
		this.advCompany = advCompany;
	}

	public AdvCompany getAdvCompany() {
		return advCompany;
	}

	public Reason getReason() {
		return reason;
	}
}
