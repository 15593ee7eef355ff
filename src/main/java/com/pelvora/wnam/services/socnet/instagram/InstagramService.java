/*
 * Links a site to Instagram and calls its v1 API for the signed-in user. getAuthUrl and getToken
 * run the OAuth code flow, and getToken also copies the app's client secret onto the returned
 * InstagramToken because every later call needs it. All reads go through get and all writes
 * through post: both build an "access_token=...|key=value" message, sign "endpoint|message" with
 * HMAC-SHA256 under that secret and send the result as a sig parameter. get returns the data part
 * of a typed response wrapper, and post returns the raw response, whose meta code decides success.
 */
package com.pelvora.wnam.services.socnet.instagram;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;
import com.pelvora.wnam.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class InstagramService extends SocnetService {

	private Logger log = LoggerFactory.getLogger(getClass());

	private static final String INSTAGRAM_URL = "https://api.instagram.com";
	private static final String INSTAGRAM_CODE_URL = INSTAGRAM_URL + "/oauth/authorize";
	private static final String INSTAGRAM_TOKEN_URL = INSTAGRAM_URL + "/oauth/access_token";
	private static final String INSTAGRAM_METHOD_URL = INSTAGRAM_URL + "/v1";

	private static final String READ_SCOPE = "follower_list+public_content";
	private static final String WRITE_SCOPE = "follower_list+public_content+likes+comments+relationships";

	@Override
	public String getAuthUrl(Site site) {
		SocnetParams socnet = getSocnetParams(site);
		if (socnet == null) {
			return "#";
		}

		// modify is never set to true here, so the consent link always asks for the scope that
		// getScope returns for false.
		boolean modify = false;
		// A new random state value on every call, kept in the session.
		String state = newState();
		return INSTAGRAM_CODE_URL + "?client_id=" + socnet.getClientId() + "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri())
		        + "&response_type=code&state=" + state + "&scope=" + getScope(modify);

	}

	@Override
	public InstagramToken getToken(Site site, String code) throws WnamException {
		if (code == null) {
			throw new WnamException("Auth code not defined");
		}

		SocnetParams socnet = getSocnetParams(site);
		if (socnet == null) {
			return null;
		}

		RestTemplate template = new RestTemplate();
		HttpHeaders requestHeaders = new HttpHeaders();
		// With a multipart content type, RestTemplate writes the map as multipart form fields
		// rather than URL-encoded ones.
		requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

		MultiValueMap<String, String> mvm = new LinkedMultiValueMap<String, String>();
		mvm.add("client_id", socnet.getClientId());
		mvm.add("client_secret", socnet.getClientSecret());
		mvm.add("grant_type", "authorization_code");
		mvm.add("redirect_uri", getRedirectUri(site, socnet.getRedirectUri()));
		mvm.add("code", code);

		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(mvm, requestHeaders);
		ResponseEntity<InstagramToken> response = template.exchange(INSTAGRAM_TOKEN_URL, HttpMethod.POST, requestEntity, InstagramToken.class);

		InstagramToken token = response.getBody();
		log.debug("Instagram token {}", token);
		// The client secret goes onto the token because get and post read it from there to sign
		// each request.
		token.setClientSecret(socnet.getClientSecret());
		token.setSite(site != null ? site.getId() : null);

		return token;
	}

	@Override
	public InstagramUser getUser(Token token) throws WnamException {
		return get(InstagramUserResponse.class, token, "/users/self");
	}

	public Media getMedia(Token token, String objectId) throws WnamException {
		return get(InstagramMediaResponse.class, token, "/media/" + objectId);
	}

	public Media getMediaByShortCode(Token token, String shortCode) throws WnamException {
		return get(InstagramMediaResponse.class, token, "/media/shortcode/" + shortCode);
	}

	public Collection<InstagramComment> getComments(Token token, String objectId) throws WnamException {
		return get(InstagramCommentResponse.class, token, "/media/" + objectId + "/comments");
	}

	public boolean addComment(Token token, String objectId, String text) throws WnamException {
		InstagramResponse response = post(token, "/media/" + objectId + "/comments", "text", text);
		// Success is judged by the meta code in the JSON body, not by the HTTP status.
		return response.getMeta().getCode() == 200;
	}

	public Collection<InstagramUser> getLikes(Token token, String objectId) throws WnamException {
		return get(InstagramListUserResponse.class, token, "/media/" + objectId + "/likes");
	}

	@Override
	public boolean likeObject(Token token, String code) throws WnamException {
		// Media ids consist of digits and '_'; anything else is treated as a short code
		boolean isShortCode = false;
		// For example "1234_5678" is all digits and underscores and is liked directly, while
		// "BAbc12" hits 'B', is looked up as a short code and replaced by its media id. An empty
		// code skips the loop and is used as an id.
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '_' || (c >= '0' && c <= '9')) {
				continue;
			}
			isShortCode = true;
			break;
		}

		if (isShortCode) {
			Media media = getMediaByShortCode(token, code);
			// An unknown short code ends with false, and no like is posted.
			if (media == null) {
				return false;
			}
			code = media.getId();
		}

		InstagramResponse response = post(token, "/media/" + code + "/likes");
		return response.getMeta().getCode() == 200;
	}

	public Collection<InstagramUser> getUsers(Token token) throws WnamException {
		return get(InstagramListUserResponse.class, token, "/users/self/follows");
	}

	@Override
	public int getUsersCount(Token token) throws WnamException {
		// Counts the accounts returned by one /users/self/follows request.
		Collection<InstagramUser> users = getUsers(token);
		return users.size();
	}

	@Override
	protected String getReadScope() {
		return READ_SCOPE;
	}

	@Override
	protected String getWriteScope() {
		return WRITE_SCOPE;
	}

	@Override
	public SocnetType getSocnet() {
		return SocnetType.INSTAGRAM;
	}

	// HMAC-SHA256 signature of "endpoint|params", hex encoded
	String sign(String secret, String endpoint, String params) {
		try {
			String message = endpoint + "|" + params;

			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			// The key uses the secret's bytes in the platform default charset, while the message
			// is encoded as UTF-8.
			SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
			sha256_HMAC.init(secret_key);
			return Utils.md5ToString(sha256_HMAC.doFinal(message.getBytes("UTF-8")));
		} catch (InvalidKeyException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Failures are logged and give a null signature.
			log.error("Signed failed", e);
		}
		return null;
	}

	/**
	 * params holds key/value pairs in turn, so an odd count makes the last params[i] run past the
	 * array and throw ArrayIndexOutOfBoundsException. With endpoint "/users/self" and params
	 * "count","5", the signed text is "/users/self|access_token=T|count=5" and the query is
	 * "access_token=T&count=5&sig=...".
	 */
	private <T> T get(Class<? extends InstagramResponse<T>> type, Token token, String endpoint, String... params) throws WnamException {
		checkToken(token);
		StringBuilder message = new StringBuilder("access_token=").append(token.getAccessToken());
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// i is advanced once inside the body and once by the loop, so each pass consumes
				// one key and its value.
				message.append("|").append(params[i++]).append('=').append(params[i]);
			}
		}
		// The cast needs an InstagramToken, and the secret on it is the one getToken stored.
		String sig = sign(((InstagramToken) token).getClientSecret(), endpoint, message.toString());

		RestTemplate template = new RestTemplate();
		// Every '|' becomes '&', including any that appears inside the token or a value.
		String query = message.toString().replace('|', '&');
		InstagramResponse<T> response = template.getForObject(INSTAGRAM_METHOD_URL + endpoint + "?" + query + "&sig=" + sig, type);
		log.debug("Response: {} {}", endpoint, response);
		// Only the data field of the wrapper reaches the caller, and the meta part is dropped.
		return response.getData();
	}

	private InstagramResponse post(Token token, String endpoint, String... params) throws WnamException {
		checkToken(token);
		StringBuilder message = new StringBuilder("access_token=").append(token.getAccessToken());
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				message.append("|").append(params[i++]).append('=').append(params[i]);
			}
		}
		String sig = sign(((InstagramToken) token).getClientSecret(), endpoint, message.toString());

		// The query array holds access_token and sig first, then the caller's pairs. For example,
		// addComment with "text","hi" gives [access_token, T, sig, S, text, hi], six slots.
		String query[] = new String[4 + (params != null ? params.length : 0)];
		query[0] = "access_token";
		query[1] = token.getAccessToken();
		query[2] = "sig";
		query[3] = sig;
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// This is the same two-step index as in the signing loop, shifted by the four
				// fixed slots.
				query[i + 4] = params[i++];
				query[i + 4] = params[i];
			}
		}

		// This post takes a full URL, a response class and a flat key/value array, so it is a
		// different overload, not a call back into this method.
		InstagramResponse response = post(INSTAGRAM_METHOD_URL + endpoint, InstagramResponse.class, query);
		log.debug("Response: {} {}", endpoint, response);

		return response;
	}

	/**
	 * Concrete subclasses fix the generic type of the data field, since a class literal such as
	 * InstagramResponse<Media>.class cannot be written and the JSON reader would otherwise not
	 * know what to build.
	 */
	private static class InstagramUserResponse extends InstagramResponse<InstagramUser> {
	}

	private static class InstagramListUserResponse extends InstagramResponse<List<InstagramUser>> {
	}

	private static class InstagramCommentResponse extends InstagramResponse<List<InstagramComment>> {
	}

	private static class InstagramMediaResponse extends InstagramResponse<Media> {
	}
}
