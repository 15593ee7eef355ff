/*
 * Spring Security provider for web-interface logins. It first looks up the stored user. If none is
 * found, it either creates the first admin account or, when enabled, checks the login against a
 * RADIUS server and builds a user from the role the server returns. Existing users must be enabled
 * and pass either a RADIUS check or a hash comparison of "name:password". A successful login of an
 * existing user updates the stored login data, writes a command-log entry and an audit event, and
 * copies feature flags into the HTTP session. Every success returns a token whose principal is the
 * WebInterfaceUser, which the logout handler relies on.
 */
package com.pelvora.wnam.services.security;

import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.utils.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

@Service
public class UserAuthenticationProvider implements AuthenticationProvider {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private CmdServiceLogManager cmdServiceLogManager;
    @Autowired
    private AuditManager auditManager;
    @Autowired
    private WebInterfaceUserManager userManager;
    @Autowired
    private WnamRadiusService radiusService;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private AppParameterManager environment;

    private boolean radius_webuser_auth;
    private String radius_webuser_server;
    private String radius_webuser_secret;
    private int radius_webuser_attr;
    private boolean radius_webuser_create;
    private boolean bclients;

    /**
     * Settings are read once here, so changing the RADIUS options needs a restart.
     * use_area_coordinates, set near the end of authenticate, is the only setting read on each
     * login.
     */
    @PostConstruct
    public void init() {
        radius_webuser_auth = Boolean.parseBoolean(environment.getProperty("radius_webuser_auth", "false"));
        radius_webuser_server = environment.getProperty("radius_webuser_server");
        radius_webuser_secret = environment.getProperty("radius_webuser_secret");
        radius_webuser_attr = Utils.parseInt(environment.getProperty("radius_webuser_attr"));
        radius_webuser_create = Boolean.parseBoolean(environment.getProperty("radius_webuser_create", "false"));
        bclients = Boolean.parseBoolean(environment.getProperty("bclients", "false"));
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String userName = authentication.getName();
        WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();

        String addr = null;
        HttpServletRequest request = null;
        // Outside a servlet request thread no attributes exist; then request stays null, the
        // address falls back to a placeholder, and session attributes are not set.
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attrs != null) {
            request = attrs.getRequest();
            addr = Utils.getIpFromRequest(request);
        }
        if (addr == null) {
            addr = "localhost (undef)";
        }

        WebInterfaceUser user = userManager.find(userName);
        if (user == null) {
            // create the first admin account when no admin exists yet
            if ("admin".equals(userName)) {
                // The bootstrap fires only while no ADMIN-role user exists at all. The password
                // typed on that first "admin" login becomes the stored one, for example the hash
                // of "admin:secret".
                Collection<WebInterfaceUser> users = userManager.findByRole(WebInterfaceUser.Role.ADMIN);
                if (users.isEmpty()) {
                    WebInterfaceUser adminuser = new WebInterfaceUser(userName);
                    // Stored in the same "login:password" hashed form that the comparison for
                    // existing users checks later.
                    adminuser.setPassword(encode(userName + ":" + authentication.getCredentials()));
                    adminuser.setCreateDate(System.currentTimeMillis());
                    adminuser.setLastLoginDate(adminuser.getCreateDate());
                    adminuser.setRole(WebInterfaceUser.Role.ADMIN);
                    adminuser.setEnabled(true);
                    adminuser.setLastIp(addr);
                    userManager.create(adminuser);
                    log.info("Create ADMIN " + userName + " from " + addr);

                    // This early return skips the command log, audit event and session attributes
                    // that a normal login records.
                    UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(
                            adminuser, adminuser.getPassword(), adminuser.getAuthorities());
                    newAuthentication.setDetails(details);
                    return newAuthentication;
                }
            }

            // check radius
            if (radius_webuser_auth) {
                // radiusAuth returns null for a reject, a timeout or an unknown role name, so all
                // of these fall through to "user not found".
                WebInterfaceUser.Role role = radiusAuth(userName, (String) authentication.getCredentials());
                if (role != null) {
                    WebInterfaceUser radiususer = new WebInterfaceUser(userName);
                    radiususer.setCreateDate(System.currentTimeMillis());
                    radiususer.setLastLoginDate(radiususer.getCreateDate());
                    radiususer.setRole(role);
                    radiususer.setEnabled(true);
                    // The RADIUS flag routes later logins of a persisted user through RADIUS
                    // again, in the branch after the enabled check.
                    radiususer.setRadiusAuth(true);
                    radiususer.setLastIp(addr);
                    // Without radius_webuser_create, the user lives only in the returned token,
                    // and every later login repeats the RADIUS check through this same path.
                    if (radius_webuser_create) {
                        userManager.create(radiususer);
                    }
                    log.info("Create " + (radius_webuser_create ? "permanent" : "temp") + " RADIUS user '" + userName + "' from " + addr + " with role " + role.name());

                    UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(
                            radiususer, radiususer.getPassword(), radiususer.getAuthorities());
                    newAuthentication.setDetails(details);

                    return newAuthentication;
                }
            }

            log.error("Invalid user {}", userName);
            throw new UsernameNotFoundException("User " + userName + " not found");
        }
        if (!user.isEnabled()) {
            throw new DisabledException("Account is disabled");
        }
        // Stored RADIUS users are re-checked against RADIUS only when both RADIUS flags are on,
        // and their role is refreshed from the reply each time. If either flag is off, they fall
        // back to the local hash comparison.
        if (radius_webuser_auth && radius_webuser_create && user.isRadiusAuth()) {
            WebInterfaceUser.Role role = radiusAuth(userName, (String) authentication.getCredentials());
            if (role == null) {
                throw new BadCredentialsException("Invalid password");
            }
            user.setRole(role);
        } else if (!user.getPassword().equals(encode(userName + ":" + authentication.getCredentials()))) {
            throw new BadCredentialsException("Invalid password");
        }

        // update persists the new login time, the IP and, for RADIUS users, any refreshed role;
        // the logout handler later measures session length from this login time.
        user.setLastLoginDate(System.currentTimeMillis());
        user.setLastIp(addr);
        userManager.update(user);
        log.info("Login " + userName + " from " + addr);

        Map<String, String> pr = new HashMap<>();
        pr.put("WebInterfaceUser", userName);
        pr.put("Operation", "Login");
        pr.put("IPAddress", addr);
        cmdServiceLogManager.create(new CmdServiceLog("LOGIN", pr));
        auditManager.addEvent(Audit.EventType.LOGIN, user);

        // "branding" is concatenated into a String, so a null brand is stored as "null". "radiusd"
        // is set only when enabled and is never written as false.
        if (request != null) {
            request.getSession().setAttribute("branding", "" + licenseManager.getBrand());
            request.getSession().setAttribute("feat_adv", licenseManager.isEnabled("adv"));
            if (radiusService.isRadiusdEnable()) {
                request.getSession().setAttribute("radiusd", true);
            }
            request.getSession().setAttribute("feat_bclients", bclients);
            request.getSession().setAttribute("use_area_coordinates", Boolean.parseBoolean(environment.getProperty("use_area_coordinates")));
        }

        UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(
                user, user.getPassword(), user.getAuthorities());
        newAuthentication.setDetails(details);

        return newAuthentication;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        // Exact class match, so subclasses of UsernamePasswordAuthenticationToken are not handled
        // by this provider.
        return aClass == UsernamePasswordAuthenticationToken.class;
    }

    /**
     * Hashes the raw text with Utils.printMD5; stored passwords and login attempts must go through
     * this same call to compare equal.
     */
    private String encode(CharSequence rawPassword) {
        return Utils.printMD5(rawPassword.toString());
    }

    /**
     * Sends a PAP Access-Request with Service-Type Login-User, one retry and a 1000 ms socket
     * timeout. The role is read only from an Access-Accept reply, from attribute number
     * radius_webuser_attr.
     */
    private WebInterfaceUser.Role radiusAuth(final String username, final String password) {
        RadiusClient client = new RadiusClient(radius_webuser_server, radius_webuser_secret);
        AccessRequest accessRequest = new AccessRequest(username, password);
        accessRequest.setAuthProtocol(AccessRequest.AUTH_PAP);
        accessRequest.addAttribute("Service-Type", "Login-User");

        client.setRetryCount(1);
        try {
            client.setSocketTimeout(1000);
            RadiusPacket response = client.authenticate(accessRequest);

            if ("Access-Accept".equals(response.getPacketTypeName())) {
                RadiusAttribute attribute = response.getAttribute(radius_webuser_attr);
                // The value must be longer than 3 characters. Its first two characters are
                // dropped, and the decoded rest must match a Role enum name exactly, including
                // case.
                if (attribute != null && attribute.getAttributeValue() != null && attribute.getAttributeValue().length() > 3) {
                    // attribute value is "0x" followed by the hex-encoded role name
                    String roleName = new String(Utils.hexStringToCharArray(attribute.getAttributeValue().substring(2)));
                    for (WebInterfaceUser.Role role : WebInterfaceUser.Role.values()) {
                        if (role.name().equals(roleName)) {
                            return role;
                        }
                    }
                }
            }

        } catch (RadiusException | IOException e) {
            // Network and protocol failures are only logged; the method then returns null, which
            // callers treat the same as a rejected login.
            log.warn(e.toString());
        } finally {
            // Closes the client's socket whether the exchange succeeded, failed or returned early.
            client.close();
        }
        return null;
    }

}
