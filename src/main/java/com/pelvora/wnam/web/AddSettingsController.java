/*
 * Shows the additional-settings page, lists application parameters and lets them be edited. Each
 * parameter is wrapped for the language taken from the request, and only admin users may change a
 * value, with their login passed along with the key and value.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.web.wrappers.SettingsWrapper;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/add_settings")
public class AddSettingsController extends BaseController {

    @Autowired
    private AppParameterManager manager;

    @RequestMapping(method = RequestMethod.GET)
    public String get() {
        return "add_settings";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<SettingsWrapper> getDocuments(HttpServletRequest request) {
        // The language is read once, so every wrapper in one response uses the same language.
        String lang = getLanguage(request);
        return new AjaxData<>(manager.getParameters().stream()
                .map(p -> new SettingsWrapper(p, lang)).collect(Collectors.toList()));
    }

    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(@RequestParam String key, @RequestParam String value) throws Exception {
        WebInterfaceUser principal = getWebInterfaceUser();
        // A non-admin gets an access-denied WnamException before setProperty is called, so nothing
        // is written.
        if (!principal.isAdmin()) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        manager.setProperty(key, value, principal.getLogin());
    }

}
