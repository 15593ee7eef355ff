/*
 * Social network and identity login options, each with a display title.
 */
package com.pelvora.wnam.documents;

public enum SocnetType {
	VK("ВКонтакте"), OK("Одноклассники"), FB("Facebook"), INSTAGRAM("Instagram"), ESIA("ЕСИА"), GOOGLE("Google"), YANDEX("Yandex");
	
	private String title;

	SocnetType(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
