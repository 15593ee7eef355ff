/*
 * Endpoints for billing records under /wnam/domru_billings. The page view, a JSON list wrapped in
 * AjaxData, deletion by id, and a POST that creates or updates a record. The brand check from
 * LicenseManager sits in get(), which serves the page.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/domru_billings")
public class DomruBillingController extends BaseController {

 
	@Autowired
	private DomruBillingManager domruBillingManager;
	
	@Autowired
	private LicenseManager licenseManager;
	
	@RequestMapping(method = RequestMethod.GET)
	public String get() throws WnamException {
		// Any brand other than DOMRU throws ACCESS_DENIED, which the inherited handler returns
		// through error().
		if (!licenseManager.getBrand().equals(Brand.DOMRU)) {
			throw new WnamException(WnamException.ACCESS_DENIED);
		}
		return "domru_billings";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/page")
	public @ResponseBody AjaxData<DomruBilling> getDocuments() {
		// Returns all records in one response, without paging.
		return new AjaxData<>(domruBillingManager.findAll());
	}
	
	@RequestMapping(method = RequestMethod.DELETE)
	@ResponseBody
	public void delete(@RequestParam String id) throws Exception {
		// An unknown id throws, and the handler turns it into a 500 page.
		DomruBilling b = domruBillingManager.find(id);
		if (b == null) {
			throw new Exception("Биллинг не найден");
		}
		domruBillingManager.remove(b);
	}
	
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public void update(DomruBilling b) throws Exception {
		// A missing or empty id means a new record. The empty string is set to null before create,
		// so the manager receives no id.
		if (b.getId() == null || b.getId().isEmpty()) {
			b.setId(null); // new
			domruBillingManager.create(b);
		} else {
			// An existing record must be present, but update receives the submitted object, not
			// the stored one.
			DomruBilling old = domruBillingManager.find(b.getId());
			if (old == null) {
				throw new Exception("Биллинг не найден");
			}
			domruBillingManager.update(b);
		}
	}
	
}
