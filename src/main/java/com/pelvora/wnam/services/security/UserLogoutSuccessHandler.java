/*
 * Handles a successful logout. When an authenticated WebInterfaceUser is present, it logs the
 * session length with MDC context keys and records a LOGOUT audit event. The session length runs
 * from the last-login time set by UserAuthenticationProvider. The browser is sent to /login in
 * every case.
 */
package com.pelvora.wnam.services.security;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.logging.Mdc;
import com.pelvora.wnam.logging.MdcCloseable;
import com.pelvora.wnam.manager.AuditManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Service;

@Service
public class UserLogoutSuccessHandler implements LogoutSuccessHandler {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AuditManager auditManager;

    @Override
    public void onLogoutSuccess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Authentication authentication) throws IOException {
        if (authentication != null) {
            log.info(authentication.getName() + " successfully logged out");
            // The cast relies on the principal being a WebInterfaceUser, as in every token
            // UserAuthenticationProvider returns.
            WebInterfaceUser user = (WebInterfaceUser) authentication.getPrincipal();
            if (user != null) {
                // For example, 125000 ms active gives 2 minutes and 125 − 120 = 5 seconds,
                // formatted as "[2 минут, 5 секунд]".
                long active = System.currentTimeMillis() - user.getLastLoginDate();
                String active_s = String.format("[%d минут, %d секунд]",
                        TimeUnit.MILLISECONDS.toMinutes(active),
                        TimeUnit.MILLISECONDS.toSeconds(active) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(active))
                );
                MdcCloseable mdc = Mdc
                        .mdc("cmd", "LOGOUT")
                        .put("WebInterfaceUser", user.getLogin())
                        .put("Session-Length", active_s)
                        .put("Operation", "Logout");
                // The client IP joins the log context only when the token carries web details.
                WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();
                if (details != null) {
                    mdc.put("ip", details.getRemoteAddress());
                }
                // The debug line is passed to mdc.log together with the cmd, user, session-length
                // and operation keys collected above.
                mdc.log(() -> log.debug(authentication.getName() + " successfully logged out"));
                auditManager.addEvent(Audit.EventType.LOGOUT, user);
            }
        }
        // Runs even when authentication is null, so an anonymous logout still lands on the login
        // page.
        httpServletResponse.sendRedirect("/login");
    }

}
