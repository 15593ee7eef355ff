/*
 * Checked exception for SMS failures, built either from a message or by wrapping an underlying
 * cause.
 */
package com.pelvora.wnam.services.sms;

public class SmsException extends Exception {

	private static final long serialVersionUID = 7517947285121211402L;

	public SmsException(final String msg) {
		super(msg);
	}

	public SmsException(final Throwable cause) {
		super(cause);
	}
}
