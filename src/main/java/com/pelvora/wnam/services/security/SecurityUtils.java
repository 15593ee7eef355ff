package com.pelvora.wnam.services.security;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.UnauthorizedException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The web interface user logged in on the current request (set by UserAuthenticationProvider).
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The logged-in user, or null when the request is not authenticated.
     */
    public static WebInterfaceUser principal() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof WebInterfaceUser) {
            return (WebInterfaceUser) auth.getPrincipal();
        }
        return null;
    }

    /**
     * The logged-in user; throws when there is none.
     */
    public static WebInterfaceUser getPrincipal() throws UnauthorizedException {
        WebInterfaceUser user = principal();
        if (user == null) {
            throw new UnauthorizedException("User is not authenticated");
        }
        return user;
    }
}
