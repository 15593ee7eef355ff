/*
 * Servlet filter that admits a request only when its remote address is on a fixed list and its
 * Authorization header equals one of the Basic tokens built at construction. Otherwise it answers
 * 403 or 401 and stops the chain.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PaymeAuthFilter implements Filter {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Compared as exact strings with getRemoteAddr, which gives the immediate peer's address.
	 */
	private static final List<String> IP_LIST = Arrays.asList("195.158.31.134", "195.158.31.10", "127.0.0.1");

	private final Set<String> authTokens = new HashSet<>();

	/**
	 * The password may hold several comma-separated values, each trimmed and paired with the same
	 * login: "a, b" yields tokens for login:a and login:b. An empty or null password yields no
	 * tokens, so every request is then rejected with 401.
	 */
	public PaymeAuthFilter(String login, String password) {
		if (!StringUtils.isEmpty(password)) {
			String[] passwords = password.split(",");

			for (String p : passwords) {
				String logpas = login + ":" + p.trim();
				String authToken = "Basic " + Base64.getEncoder().encodeToString(logpas.getBytes(StandardCharsets.UTF_8));
				authTokens.add(authToken);
			}
		}
	}

	public void init(FilterConfig filterConfig) {

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Проверка IP-адреса запроса
		if (!IP_LIST.contains(request.getRemoteAddr())) {
			log.error("Access denied for IP " + request.getRemoteAddr());
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String auth = httpRequest.getHeader("Authorization");
		// Проверка авторизации
		if (!authTokens.contains(auth)) {
			if (auth != null) {
				try {
					// Drops the 6-character "Basic " prefix before decoding; a shorter header or
					// invalid Base64 throws and is only logged.
					auth = auth.substring(6);

					byte[] login = Base64.getDecoder().decode(auth);
					// логируем только имя пользователя, без пароля
					String credentials = new String(login);
					int colon = credentials.indexOf(':');
					log.debug("Login {}", colon >= 0 ? credentials.substring(0, colon) : credentials);
				} catch (Exception e) {
					log.error(e.toString());
				}
			}
			log.error("Login or password incorrect");
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		// Пропуск запроса дальше
		chain.doFilter(request, response);
	}

	public void destroy() {

	}
}
