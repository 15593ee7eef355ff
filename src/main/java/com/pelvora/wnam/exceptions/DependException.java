package com.pelvora.wnam.exceptions;

/**
 * Исключение при удалении объекта. Вызывается при наличии в базе связанных с удаляемым объектом данных.
 *
 */
public class DependException extends WnamException {
	private static final long serialVersionUID = 4674779101184695640L;

	/**
	 * The message goes to WnamException unchanged. No cause can be attached.
	 */
	public DependException(String message) {
		super(message);
	}
}
