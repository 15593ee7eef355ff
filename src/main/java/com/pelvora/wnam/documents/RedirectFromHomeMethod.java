/*
 * Choices for what a redirect from home shows (an empty page, an info page or the admin
 * interface), each with a display title.
 */
package com.pelvora.wnam.documents;

public enum RedirectFromHomeMethod {
	EMPTY("Пустая страница"),
	PAGE("Заданная информационная страница"),
	ADMINAUTH("Административный интерфейс WNAM");
	
	private String title;

	RedirectFromHomeMethod(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
