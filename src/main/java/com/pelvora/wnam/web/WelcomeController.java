/*
 * Chooses the redirect target for the site root and /index. Anonymous visitors follow the home
 * redirect method from settings, while signed-in users go to a start page chosen by their role.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Settings;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WebInterfaceUser.Role;
import com.pelvora.wnam.documents.RedirectFromHomeMethod;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.services.security.SecurityUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class WelcomeController {

    @Autowired
	private SettingsManager settingsManager;
	
	/**
	 * Redirects from the home page depending on the user role and settings
	 */
    @GetMapping(path = { "/", "/index" })
    public String welcome() {
    	WebInterfaceUser principal = SecurityUtils.principal();
    	Settings settings = settingsManager.find();
    	if (principal == null) {
	        // ADMINAUTH sends visitors to the login page, as does any method not listed, including
	        // an unset one. EMPTY goes to a static empty page, and PAGE goes to the configured
	        // home form: a home form "promo" gives "redirect:/cp/promo".
	        if (RedirectFromHomeMethod.ADMINAUTH.equals(settings.getRedirectFromHomeMethod())) {
	        	return "redirect:/login";
	        } else   		
	        if (RedirectFromHomeMethod.EMPTY.equals(settings.getRedirectFromHomeMethod())) { 
	        	return "redirect:/empty.html";
	        } else 
	        if (RedirectFromHomeMethod.PAGE.equals(settings.getRedirectFromHomeMethod())) {
	        	return "redirect:/cp/" + settings.getHomeForm(); 
	        } else {
	    		return "redirect:/login";
	    	}
	    } else {
	    	// Advertisers, agents and site owners share one main page. Provider managers go to the
	    	// business clients list, client managers to their own main page, and every other role
	    	// to the home page.
	    	if (principal.getRole() == WebInterfaceUser.Role.PORTAL) {
	    		return "redirect:/wnam/pageconstructor";
	    	} else if (principal.getRole() == Role.ADVAGENT || principal.getRole() == Role.ADVERTISER) {
	    		return "redirect:/wnam/main";
	    	} else if (principal.getRole() == Role.SITEOWNER) {
	    		return "redirect:/wnam/main";
	    	} else if (principal.getRole() == Role.PROVIDERMANAGER) {
	    		return "redirect:/lk/bclients";
	    	} else if (principal.getRole() == Role.CLIENTMANAGER) {
	    		return "redirect:/lk/main";
	    	} else {
	    		return "redirect:/wnam/home";
	    	}
	    }
    }
}
