package com.pelvora.wnam.exceptions;

/**
 * Исключение при отсутствии прав у текущего пользователя или ошибке аутентификации.
 *
 */
public class UnauthorizedException extends WnamException {
	private static final long serialVersionUID = 3656941367210512715L;

	/**
	 * Used both for missing rights and for failed authentication, so the type alone does not tell
	 * them apart.
	 */
	public UnauthorizedException(String s) {
		super(s);
	}
}
