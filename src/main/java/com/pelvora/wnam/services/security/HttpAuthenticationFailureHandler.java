/*
 * Redirects every failed web login back to /login, with the exception message URL-encoded as UTF-8
 * in the "error" parameter. String.valueOf turns a null message into the text "null" instead of
 * failing.
 */
package com.pelvora.wnam.services.security;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
public class HttpAuthenticationFailureHandler implements AuthenticationFailureHandler {


    @Override
    public void onAuthenticationFailure(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, AuthenticationException e) throws IOException {
        httpServletResponse.sendRedirect("/login?error=" + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8"));
    }
}
