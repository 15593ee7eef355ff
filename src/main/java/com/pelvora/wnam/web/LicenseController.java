/*
 * Shows the stored license key and the license manager's state on the licenses page. A POST takes
 * a new master key and passes it to the license manager for checking.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.licenses.License;
import com.pelvora.wnam.manager.licenses.LicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class LicenseController extends BaseController
{
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    private SettingsManager settingsManager;

    @RequestMapping(method = RequestMethod.GET, value = "/licenses")
    public String get(ModelMap modelMap)
    {
        String licenseKey = settingsManager.find().getLicenseKey();
        License lic = licenseManager.getLicense();
        // Without a loaded license, the page still shows the key, the last check time and the
        // status.
        if (lic != null)
        {
            modelMap.addAttribute("licenses", lic.getLicense());
        }
        modelMap.addAttribute("masterkey", licenseKey);
        modelMap.addAttribute("last_check", licenseManager.getLastCheck());
        modelMap.addAttribute("last_check_status", licenseManager.getStatus());
        return "licenses";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/licenses")
    @ResponseBody
    public void update(@RequestParam String masterkey) throws Exception
    {
        // Only keys of exactly 19 characters reach checkForLicensing. Any other length throws
        // before the manager is called, and a valid call returns an empty body.
        if (masterkey.length() == 19) {
            licenseManager.checkForLicensing(masterkey);
        }
        else
            throw new Exception("Invalid license key");
    }

}
