/*
 * Signals a missing object; the message goes unchanged to WnamException.
 */
package com.pelvora.wnam.exceptions;

/**
 * Исключение при отсутствии объекта.
 *
 */
public class NotFoundException extends WnamException {
	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

}
