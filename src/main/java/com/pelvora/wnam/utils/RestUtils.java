package com.pelvora.wnam.utils;

import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.RestTemplate;

public class RestUtils {

	private RestUtils() {
	}

	/**
	 * RestTemplate that sends HTTP Basic credentials with every request; without a user name the
	 * requests go unauthenticated.
	 */
	public static RestTemplate createRestTemplate(String user, String password) {
		RestTemplate template = new RestTemplate();
		if (user != null && !user.isEmpty()) {
			template.getInterceptors().add(new BasicAuthenticationInterceptor(user, password != null ? password : ""));
		}
		return template;
	}
}
