/*
 * Three access levels for a container, each with a Russian caption for display.
 */
package com.pelvora.wnam.documents;

public enum ContainerPermission {
	PERMIT_ALL("Доступен всем"),
	PERMIT_ADMIN("Доступен администраторам"),
	PERMIT_USER("Доступен пользователю");
	
	private String caption;
	ContainerPermission(String caption) {
		this.caption = caption;
	}
	
	public String getCaption() {
		return caption;
	}
}
