/*
 * Encodes parameters for an external API as Base64 text signed with MD5 over that text plus a key,
 * and decodes incoming Base64 query strings into WnamProperties. getExtUrl produces the data and
 * sign pair that checkSignature accepts when given the same key.
 */
package com.pelvora.wnam.utils;

import com.pelvora.wnam.documents.AuthParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalApiUtils {

	private static Logger log = LoggerFactory.getLogger(ExternalApiUtils.class);

	private static final String CHARSET_NAME = "UTF-8";

	/**
	 * base64 encode
	 */
	public static String encodeData(String params) throws UnsupportedEncodingException {
		// Base64 of the UTF-8 bytes; decodeData reverses it.
		return new String(Base64.getEncoder().encode(params.getBytes(CHARSET_NAME)), CHARSET_NAME);
	}

	/**
	 * base64 decode
	 */
	public static String decodeData(String params) throws UnsupportedEncodingException {
		return new String(Base64.getDecoder().decode(params.getBytes(CHARSET_NAME)), CHARSET_NAME);
	}

	/**
	 * signature
	 */
	public static String signData(String data) {
		return Utils.printMD5(data);
	}

	/**
	 * check signature
	 * @param data message
	 * @param key secret key
	 * @param sign signature
	 * @return true if the signature matches
	 */
	public static boolean checkSignature(String data, String key, String sign) {
		// Both digests are lower-cased before comparing, so hex case does not matter;
		// MessageDigest.isEqual compares the whole arrays rather than stopping at the first
		// differing byte.
		if (sign == null) return false;
		byte[] expected = signData(data + key).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		byte[] actual = sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(expected, actual);
	}

	public static String getExtUrl(AuthParams ap, String site_id, String params) {
		try {

			String data = encodeData(params);
			String sign = signData(data + ap.getApiKey());

			String url = ap.getExtUrl();
			// The $(site-id) placeholder is replaced with site_id at every occurrence.
			if (url.contains("$(site-id)")) url = url.replace("$(site-id)", site_id);

			// data is URL-encoded because Base64 can contain '+', '/' and '='; the signature
			// covers the Base64 text before that encoding. Returns null if UTF-8 is unavailable.
			return url + "?data=" + URLEncoder.encode(data, CHARSET_NAME) + "&sign=" + sign;
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString(), e);
			return null;
		}
	}

	public static WnamProperties decodeDataProperties(String data) {
		WnamProperties props = new WnamProperties();
		String p;
		try {
			p = decodeData(data);
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString(), e);
			return props;
		}
		log.debug("decodeDataProperties: " + p);
		String[] v = p.split("&");
		for (String t : v) {
			// Splits at the first '=', so "b=x=y" gives key b and value "x=y"; a piece with no '='
			// makes substring throw, and the catch logs and skips it. For example "a=1&b=x%20y"
			// yields a=1 and b="x y".
			int idx = t.indexOf("=");
			try {
				props.put(URLDecoder.decode(t.substring(0, idx), CHARSET_NAME), URLDecoder.decode(t.substring(idx + 1), CHARSET_NAME));
			} catch (Exception e) {
				log.error(e.toString(), e);
				continue;
			}
		}
		return props;
	}

}
