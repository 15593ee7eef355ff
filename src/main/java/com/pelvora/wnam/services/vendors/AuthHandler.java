/*
 * Contract for vendor services that parse a captive-portal redirect request into a CpRequestItem.
 * It also holds shared defaults for mini-browser detection from the Referer header and for
 * formatting the two request-error messages.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.web.cp.CpRequestItem;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface AuthHandler {

	Logger handlerLog = LoggerFactory.getLogger(AuthHandler.class);
	static final String requestError = "Ошибка обработки запроса (%s). " +
			"Недостаточно параметров в передаваемой форме, либо произведено обращение по прямой ссылке";

	static final String requestErrorIp = "Ошибка обработки запроса (%s). " +
			"Недостаточно параметров в передаваемой форме, либо произведено обращение по прямой ссылке с адреса %s";

	CpRequestItem handleAuth(HttpServletRequest request) throws ResponseException;

	/**
	 * Sets minibrowser when the Referer contains generate_204 or hotspot-detect.html; only the
	 * second case is logged. Otherwise the flag is left unchanged. cri.vendor must already be set,
	 * because the log line calls toString on it.
	 */
	default void checkReferrer(CpRequestItem cri, HttpServletRequest request) {
		String ref = request.getHeader("Referer");

		if (ref != null) {
			if (ref.contains("generate_204")) {
				cri.minibrowser = true;
			} else if (ref.contains("hotspot-detect.html")) {
				handlerLog.debug("CP " + cri.vendor.toString().toLowerCase() + " minibrowser: iOS/hotspot");
				cri.minibrowser = true;
			}
		}
	}

	/**
	 * The request name is lower-cased before formatting, so requestError("BLUESOCKET") inserts
	 * "bluesocket". requestErrorIp leaves its arguments as given.
	 */
	default String requestError(String request) {
		return String.format(requestError, request.toLowerCase());
	}

	default String requestErrorIp(String request, String ip) {
		return String.format(requestErrorIp, request, ip);
	}
}
