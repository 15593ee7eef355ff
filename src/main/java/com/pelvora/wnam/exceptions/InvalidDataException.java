package com.pelvora.wnam.exceptions;

/**
 * Исключение при попытке добавления/изменения невалидных данных.
 *
 */
public class InvalidDataException extends WnamException {
	private static final long serialVersionUID = 6146048568374098519L;

	/**
	 * The message goes to WnamException unchanged. No cause can be attached.
	 */
	public InvalidDataException(String s) {
		super(s);
	}
}
