/*
 * Carries an Instagram access token together with its user and the app's client secret, which
 * InstagramService uses to sign API calls.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.services.socnet.Token;

public class InstagramToken extends Token {

	private InstagramUser user;
	private String clientSecret;

	public InstagramUser getUser() {
		return user;
	}

	public void setUser(InstagramUser user) {
		this.user = user;
	}

	@JsonIgnore
	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("InstagramToken");
		// the access token is masked so that logging the token does not expose it
		sb.append("{accessToken='").append(getAccessToken() != null ? "***" : null).append('\'');
		sb.append(", expires=").append(getExpires());
		sb.append(", user=").append(user);
		sb.append('}');
		return sb.toString();
	}
}
