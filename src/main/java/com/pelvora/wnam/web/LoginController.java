/*
 * Renders the login page. It turns the error parameter into a message and adds optional custom
 * styles read from a file. /logout is mapped to a redirect to the same page.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LoginController extends BaseController
{
    @Autowired
    private IpChecker ipChecker;
    @Autowired
    private AppParameterManager appParameterManager;

    @RequestMapping(method = RequestMethod.GET, value = "/login")
    public String auth(HttpServletRequest request, ModelMap modelMap, @RequestParam(required = false) String error) {
        // Addresses outside the allowed subnets get an empty page instead of the login form.
        if (this.ipChecker.checkIpAccess(request.getRemoteAddr())) return "redirect:/empty.html";
        if (error != null)
        {
            // An error containing "disabled" gets the account-locked message. Any other error
            // value gets the generic wrong-credentials message.
            if (error.contains("disabled"))
                modelMap.addAttribute("errorLogin", "Учетная запись блокирована");
            else
                modelMap.addAttribute("errorLogin", "Неверное имя пользователя или пароль");
            // The raw error and the client IP are logged at debug level only.
            log.debug("Login error: '" + error + "' from IP=" + Utils.getIpFromRequest(request));
        }
        String includeFile = appParameterManager.getProperty("login_customization");
        // The login_customization parameter names a file whose UTF-8 text becomes the styles
        // attribute. A read failure is logged, and the page renders without it.
        if (!StringUtils.isEmpty(includeFile)) {
            try {
                byte[] data = Files.readAllBytes(Paths.get(includeFile));
                modelMap.addAttribute("styles", new String(data, StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.error(e.toString());
            }

        }

        return "login";
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, value = "/logout")
    public String login()
    {
        // Both GET and POST on /logout land on the login page.
        return "redirect:/login";
    }
}
