/*
 * Paycom error with code -32600 whose localized messages name the request field that was missing.
 */
package com.pelvora.wnam.web.api.payme.merchant;

public class FieldNotFoundException extends PaycomException {

	private static final long serialVersionUID = 5729624333633597606L;

	public FieldNotFoundException(String field) {
		super(-32600);
		addMessage("ru", "В запросе отсутствует поле '"+field+"'")
				.addMessage("en", "The request is missing the field '"+field+"'")
				.addMessage("en", "The request is missing the field '"+field+"'");
	}
}
