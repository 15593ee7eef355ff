/*
 * Gender choices, each with a Russian display title; UNDEFINED covers the unknown case.
 */
package com.pelvora.wnam.documents;

public enum Sex {
	MALE("мужской"),
	FEMALE("женский"),
	UNDEFINED("не определен");
	
	private String title;

	Sex(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

}
