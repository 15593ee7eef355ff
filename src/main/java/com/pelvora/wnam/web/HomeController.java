/*
 * Serves the main pages under /lk and /wnam: role-based routing from home, the start page for site
 * owners and client managers, traffic statistics, a password reset and owner branding. init reads
 * the branding values once from application parameters, and later requests serve them unchanged
 * from fields. The password reset takes two steps. The GET checks the login and key and stores
 * both in the HTTP session. The POST accepts a new password only while the session holds that pair
 * and it still matches the user's stored reset value. Several entry points first ask IpChecker and
 * send blocked addresses to /empty.html.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.reports.SiteOwnerStatisticInfo;
import com.pelvora.wnam.reports.TrafficInfo;
import com.pelvora.wnam.services.StatisticService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
@RequestMapping({"/lk", "/wnam"})
public class HomeController extends BaseController
{
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private StatisticService statisticService;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private PageContainerManager pageContainerManager;
    @Autowired
    private AppParameterManager environment;
    @Autowired(required = false)
    private ServletContext servletContext;
    @Autowired
    private AdvertisingController advertisingController;
    @Autowired
    private WebInterfaceUserManager userManager;
    @Autowired
    private IpChecker ipChecker;

    // init sets these branding fields once, and requests only read them, so every request sees the
    // same values.
    private String owning_company;
    private String owning_company_url;
    private boolean owning_footer_hide;
    // This field stays null if the logo cannot be loaded, and logo then answers 404 for users
    // without their own logo.
    private ResponseEntity<byte[]> owning_logo = null;

    // These session keys carry the validated login and key from the reset GET to the reset POST.
    private static final String RESET_LOGIN_ATTR = "resetpassword_login";
    private static final String RESET_KEY_ATTR = "resetpassword_key";

    // This works only on a request-handling thread, since it reads the request that Spring binds
    // to the current thread.
    private static HttpSession currentSession() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
    }

    @PostConstruct
    public void init() {
        owning_company = environment.getProperty("owning_company", "Example Company");
        owning_company = StringEscapeUtils.unescapeJava(owning_company);
        owning_company_url = environment.getProperty("owning_company_url", "http://owner.example");
        String owning_logo_name = environment.getProperty("owning_logo", "wnam_logo_owner.png");
        owning_footer_hide = Boolean.parseBoolean(environment.getProperty("owning_footer_hide", "false"));
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("image","png"));
        InputStream is = null;
        try {

            // A relative name is looked up under images/ in the web application. An absolute name,
            // or a relative one not found there, is opened as a file path.
            if (!owning_logo_name.startsWith("/"))
                is = servletContext.getResourceAsStream("images/" + owning_logo_name);

            if (is == null) {
                is = new FileInputStream(owning_logo_name);
            }

            byte[] data = IOUtils.toByteArray(is);
            responseHeaders.setContentLength(data.length);

            // The headers carry image/png and the byte length, so logo can return this entity as
            // is.
            owning_logo = new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);

        } catch (Exception e) {
            // Any failure is logged and leaves owning_logo null, and startup goes on.
            log.error("", e);
        } finally {
            // closeQuietly accepts a null stream, which is what remains when opening failed.
            IOUtils.closeQuietly(is);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/resetpassword")
    public String resetpassword(HttpServletRequest request, ModelMap modelMap, @RequestParam String login, @RequestParam String key) {
        // checkIpAccess returns true for an address outside the allowed subnets, so true means the
        // request is turned away.
        if (this.ipChecker.checkIpAccess(request.getRemoteAddr())) return "redirect:/empty.html";
        WebInterfaceUser user = userManager.find(login);
        if (user == null) {
            modelMap.addAttribute("errorLogin", "Неверное имя пользователя");
            return "redirect:/login";
        }
        // The key must equal the user's stored reset value and be exactly 36 characters long. A
        // null stored value or any mismatch rejects the request.
        if (user.getResetPasswordUrl() == null || !user.getResetPasswordUrl().equals(key) || key.length() != 36) {
            modelMap.addAttribute("errorLogin", "Неверный параметр запроса");
            return "redirect:/login";
        }
        modelMap.addAttribute("login", login);
        HttpSession session = request.getSession();
        // Storing the pair ties the next POST to this validated request, since the POST does not
        // take the key as a parameter.
        session.setAttribute(RESET_LOGIN_ATTR, login);
        session.setAttribute(RESET_KEY_ATTR, key);
        // form for entering the new password
        return "resetpassword";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/resetpassword")
    public String changepassword(ModelMap modelMap, @RequestParam String login, @RequestParam String password, @RequestParam String password2) {
        HttpSession session = currentSession();
        Object resetLogin = session.getAttribute(RESET_LOGIN_ATTR);
        Object resetKey = session.getAttribute(RESET_KEY_ATTR);
        WebInterfaceUser user = userManager.find(login);
        modelMap.addAttribute("login", login);
        if (user == null) {
            modelMap.addAttribute("errorLogin", "Неверное имя пользователя");
            return "resetpassword";
        }
        // The posted login must be the one stored by the GET, and the stored key must still match
        // the user's reset value. Otherwise the user is sent back to login.
        if (!login.equals(resetLogin) || resetKey == null || user.getResetPasswordUrl() == null
                || !user.getResetPasswordUrl().equals(resetKey)) {
            modelMap.addAttribute("errorLogin", "Неверный параметр запроса");
            return "redirect:/login";
        }
        // A password mismatch and a policy failure both redisplay the form, with the error kept in
        // the model.
        if (!password.equals(password2)) {
            modelMap.addAttribute("errorLogin", "Пароли не совпадают");
            return "resetpassword";
        }
        try {
            // validatePassword signals a rule violation by throwing, and the exception's message
            // is shown to the user.
            validatePassword(password, settingsManager.find().getPasswordRules());
        } catch (Exception e) {
            modelMap.addAttribute("errorLogin", e.getMessage());
            return "resetpassword";
        }
        // The stored password is the printMD5 result of the username, a colon and the new
        // password.
        user.setPassword(Utils.printMD5(user.getUsername() + ":" + password));
        // Clearing the reset value makes the same key fail the checks in both handlers on any
        // later request.
        user.setResetPasswordUrl("");
        userManager.update(user);
        // The session pair is removed only after a successful update, so a failed validation lets
        // the user retry in the same form.
        session.removeAttribute(RESET_LOGIN_ATTR);
        session.removeAttribute(RESET_KEY_ATTR);

        // The user is placed in the security context, so the redirect to home arrives signed in.
        UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(
                user, user.getPassword(), user.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(newAuthentication);

        return "redirect:home";
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = {"/", "/home"})
    public String home(HttpServletRequest request, ModelMap model)
    {
        if (this.ipChecker.checkIpAccess(request.getRemoteAddr())) return "redirect:/empty.html";
        WebInterfaceUser principal = SecurityUtils.principal();
        // Each role listed here is redirected to its own page. Any other role falls through to the
        // home view with general statistics.
        if (principal == null)
        {
            return "redirect:/login";
        }
        else if (principal.getRole() == WebInterfaceUser.Role.PORTAL)
            return "redirect:/wnam/pageconstructor";
        else if (principal.getRole() == WebInterfaceUser.Role.ADVAGENT ||
                 principal.getRole() == WebInterfaceUser.Role.ADVERTISER)
            return "redirect:/wnam/main";
        else if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER)
            return "redirect:/wnam/main";
        else if (principal.getRole() == WebInterfaceUser.Role.PROVIDERMANAGER)
            return "redirect:/lk/bclients";
        else if (principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER)
            return "redirect:/lk/main";

        model.addAttribute("stat", statisticService.getStatistic());
        // The status is shown only when it is non-empty and differs from the one fixed status text
        // compared here.
        if (!"Лицензия действует".equals(licenseManager.getStatus()) && licenseManager.getStatus().length() > 0)
            model.addAttribute("status", licenseManager.getStatus());

        return "home";
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/login")
    public String login()
    {
        // /lk/login and /wnam/login only forward to the top-level login page.
        return "redirect:/login";
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/main")
    public String main(HttpServletRequest request, ModelMap model)
    {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal == null) return "redirect:/login";
        // Advertising roles get the view that the advertising controller builds. Site owners and
        // client managers get main, and every other role is sent to home.
        if (principal.getRole() == WebInterfaceUser.Role.ADVAGENT ||
            principal.getRole() == WebInterfaceUser.Role.ADVERTISER)
        {
            return advertisingController.home(model);
        }
        else if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER ||
                 principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER)
        {
            // The footer flag goes into the HTTP session, so it stays available to later pages in
            // that session.
            request.getSession().setAttribute("owning_footer_hide", owning_footer_hide);
            SiteOwnerStatisticInfo stat = statisticService.getSiteOwnerStatistic(principal);
            model.addAttribute("sostat", stat);
            // Separate permission checks on the redirect form and the SMS form decide whether the
            // page offers editing for each.
            boolean canEdit = pageContainerManager.checkOwnerPermission(stat.getRedirect_form(), principal);
            model.addAttribute("editRedirect", canEdit);

            canEdit = pageContainerManager.checkOwnerPermission(stat.getSms_form(), principal);
            model.addAttribute("editSms", canEdit);

            return "main";
        }

        return "redirect:home";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/traffic")
    @ResponseBody
    public Collection<TrafficInfo> traffic(@RequestParam String start, @RequestParam String end, @RequestParam Integer period)
    {
        // The defaults cover the last 24 hours (86400000 ms) ending now, and both values are epoch
        // milliseconds. If start parses but end does not, start comes from the request and end
        // stays at now.
        long endDate = System.currentTimeMillis();
        long startDate = endDate - 86400000L;
        try
        {
            startDate = Long.parseLong(start);
            endDate = Long.parseLong(end);
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
        long startMillis = startDate;
        long endMillis = endDate;
        int periodValue = period;
        return statisticService.getTraffic(startMillis, endMillis, periodValue);
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/check_connection")
    public ResponseEntity<String> check()
    {
        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/owner_logo")
    public ResponseEntity<byte[]> logo()
    {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null && user.getLogo() != null)
        {
            // A user's own logo, stored as Base64 text, takes priority over the configured owner
            // logo.
            return new ResponseEntity<>(Base64.getDecoder().decode(user.getLogo()), HttpStatus.OK);
        } else {
            if (owning_logo != null) return owning_logo;
            else
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/owner_css")
    public ResponseEntity<String> css()
    {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null && user.getCss() != null)
        {
            // CSS exists only per user, so without a signed-in user who has CSS the answer is 404.
            return new ResponseEntity<>(user.getCss(), HttpStatus.OK);
        } else return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/owner")
    public ResponseEntity owner() {
        HttpHeaders responseHeaders = new HttpHeaders();
        // The text is sent as plain text in UTF-8, so non-ASCII company names arrive intact.
        responseHeaders.setContentType(new MediaType("text","plain", Charset.forName("UTF-8")));
        return new ResponseEntity<>(owning_company, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/owner_url")
    public ResponseEntity owner_href() {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text","plain", Charset.forName("UTF-8")));
        return new ResponseEntity<>(owning_company_url, responseHeaders, HttpStatus.OK);
    }
}
