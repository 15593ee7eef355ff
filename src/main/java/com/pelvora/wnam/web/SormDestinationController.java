/*
 * Serves the admin page and endpoints for listing, deleting, creating and updating SormDestination
 * records through SormDestinationManager, and a trigger that has SormService write its file. The
 * page GET adds the sorm license flag and the service's packet start and stop values. The other
 * handlers act directly on the manager or service.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.documents.SormDestination;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.SormDestinationManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.SormService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/sormdestination")
public class SormDestinationController extends BaseController {
	
	@Autowired
	private LicenseManager licenseManager;
	
	@Autowired
	private SormService sormService;
	
	@Autowired
	private SormDestinationManager manager;
	
	@RequestMapping(method = RequestMethod.GET)
	public String get(ModelMap model) {
		model.addAttribute("feat_sorm", licenseManager.isEnabled("sorm"));
		model.addAttribute("pkt_start", sormService.getPackets_start());
		model.addAttribute("pkt_stop", sormService.getPackets_stop());
		return "sormdestination";
	}
	
	/**
	 * Asks the service to save the file with the flag set to true, then returns the same view name
	 * without adding any model attributes.
	 */
	@RequestMapping(value = "savesorm3", method = RequestMethod.GET)
	public String saveSorm3() {
		sormService.saveSormFile(true);
		return "sormdestination";
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/page")
	@ResponseBody
	public AjaxData<SormDestination> getDocuments() {
		return new AjaxData<>(manager.findAll());
	}
	
	@RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
	@ResponseBody
	public void delete(@PathVariable String id) throws WnamException {
		SormDestination sd = manager.find(id);
		if(sd == null) throw new WnamException("СОРМ регион не найден");
		manager.remove(sd);
	}
	
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public void update(SormDestination sd) throws WnamException {
		// A null or empty id means a new record. The id is set to null before create, so an empty
		// string is never passed on as an id. Any other id is treated as an update of an existing
		// record.
		if(StringUtils.isEmpty(sd.getId())) {
			sd.setId(null);
			manager.create(sd);
		} else {
			manager.update(sd);
		}
	}
}
