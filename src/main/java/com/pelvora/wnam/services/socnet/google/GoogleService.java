/*
 * Connects a site to Google sign-in through the OAuth 2.0 authorization-code flow. getAuthUrl
 * builds the consent link from the site's client parameters, getToken trades the code Google sends
 * back for a GoogleToken with a form-encoded POST, and getUser sends that token as a Bearer header
 * to read the profile. getAuthUrl and getToken compute the redirect URI the same way, since Google
 * rejects a token request whose redirect_uri differs from the one in the consent link. No state is
 * kept between calls, and each request builds its own RestTemplate.
 */
package com.pelvora.wnam.services.socnet.google;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.SocnetUser;
import com.pelvora.wnam.services.socnet.Token;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class GoogleService extends SocnetService {

	private final static String GOOGLE_CODE_URL = "https://accounts.google.com/o/oauth2/auth";
	/**
	 * The read and write scopes are the same two profile scopes, so the link asks for email and
	 * profile whichever scope getScope picks.
	 */
	private final static String READ_SCOPE = "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
	private final static String WRITE_SCOPE = "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
	private static final String TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";
	private static final String USER_URL = "https://www.googleapis.com/oauth2/v1/userinfo";

	@Override
	protected String getWriteScope() {
		return WRITE_SCOPE;
	}

	@Override
	protected String getReadScope() {
		return READ_SCOPE;
	}

	@Override
	public String getAuthUrl(Site site) {
		SocnetParams socnet = getSocnetParams(site);
		if (socnet == null) {
			return "#";
		}
		return GOOGLE_CODE_URL + "?client_id=" + socnet.getClientId() + "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri())
		      + "&response_type=code&scope=" + getScope(false) + "&state=" + newState();
	}

	@Override
	public Token getToken(Site site, String code) throws WnamException {
		if (code == null) {
			throw new WnamException("Auth code not defined");
		}

		SocnetParams socnet = getSocnetParams(site);
		if (socnet == null) {
			// A site without Google parameters yields null rather than an exception, so callers
			// must check the result.
			return null;
		}

		RestTemplate template = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("client_id", socnet.getClientId());
		map.add("client_secret", socnet.getClientSecret());
		map.add("code", code);
		map.add("redirect_uri", getRedirectUri(site, socnet.getRedirectUri()));
		map.add("grant_type", "authorization_code");
		HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(map, headers);
		// The JSON reply from the token endpoint is read straight into a GoogleToken.
		ResponseEntity<GoogleToken> tokenEntity = template.exchange(TOKEN_URL, HttpMethod.POST, entity, GoogleToken.class);

		if (tokenEntity.getStatusCode() == HttpStatus.OK) {
			GoogleToken token = tokenEntity.getBody();
			// Site id and code are stored on the token.
			token.setSite(site != null ? site.getId() : null);
			token.setCode(code);
			log.debug("Google token {}", token);
			return token;
		} else {
			// With RestTemplate's default error handler, a 4xx or 5xx reply already throws from
			// exchange, so only other non-200 codes such as 201 or 204 reach this branch and
			// become a WnamException carrying the status.
			throw new WnamException(tokenEntity.getStatusCode().toString());
		}
	}

	@Override
	public SocnetUser getUser(Token token) throws WnamException {
		checkToken(token);

		GoogleToken googleToken = (GoogleToken) token;
		RestTemplate template = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token.getAccessToken());
		// The request has no body, only the Authorization header, and the JSON reply is read into
		// GoogleUser, which is returned as the SocnetUser.
		GoogleUser response = template.exchange(USER_URL, HttpMethod.GET, new HttpEntity<Void>(headers), GoogleUser.class).getBody();
		log.debug("Response: {}", response);

		if (response.getId() == null) {
			throw new WnamException("User not found");
		}

		return response;
	}

	@Override
	public SocnetType getSocnet() {
		return SocnetType.GOOGLE;
	}

}
