/*
 * Admin page for the RADIUS service. GET fills the model with the processed-command count, the
 * enabled flag and the statistics, and POST switches the service on or off.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.WnamRadiusService;
import com.pelvora.wnam.services.security.SecurityUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/radiusd")
public class RadiusdController extends BaseController {

    @Autowired
    private WnamRadiusService radiusService;

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) {
        model.addAttribute("cmd_processed", radiusService.getCmdServiceProcessed());
        model.addAttribute("enabled", radiusService.isRadiusdEnable());
        model.addAttribute("radiusStat", radiusService.getRadiusStat());
        return "radiusd";
    }

    @Deprecated
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public void update(@RequestParam(required = false) String enabled) throws WnamException {
        SecurityUtils.getPrincipal();
        radiusService.setRadiusdEnable("on".equals(enabled));
    }
}
