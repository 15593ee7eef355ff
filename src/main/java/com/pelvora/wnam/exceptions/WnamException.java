/*
 * Checked exception whose message is meant for display; ACCESS_DENIED is the ready text for a
 * missing permission.
 */
package com.pelvora.wnam.exceptions;

/**
 * Ошибка приложения; её сообщение показывается пользователю.
 */
public class WnamException extends Exception {
	private static final long serialVersionUID = 5129446318727306811L;

	public static final String ACCESS_DENIED = "Недостаточно прав для данной операции";

	public WnamException(String message) {
		super(message);
	}

	public WnamException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Copies the cause's message; a null cause throws NullPointerException here.
	 */
	public WnamException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
