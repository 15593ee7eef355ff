/*
 * Backs the paid-access pages: a tariff list with a flag for whether the "pay" license is enabled,
 * an edit form for one tariff, and JSON save and delete calls. The edit view gets the tariff
 * elements as a JSON string written by the controller's own ObjectMapper, so the page receives
 * them as data. Saving decides between create and update by whether the posted id is empty.
 */
package com.pelvora.wnam.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class PaidAccessController extends BaseController {

	@Autowired
	private TariffManager tariffManager;

	@Autowired
	private LicenseManager licenseManager;

	/**
	 * One mapper per controller, reused by every edit request and used only to write JSON.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	@RequestMapping(method = RequestMethod.GET, value = "/paidaccess")
	public String get(ModelMap model) {
		Collection<Tariff> tariffList = tariffManager.findAll();
		model.addAttribute("pay", licenseManager.isEnabled("pay"));
		model.addAttribute("tariffList", tariffList);
		return "paidaccess";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/tariff")
	public String edit(ModelMap model, @RequestParam(required = false) String tariffId) throws NotFoundException {
		Tariff tariff;
		if (tariffId != null && !tariffId.isEmpty() && !"0".equals(tariffId)) {
			tariff = tariffManager.find(tariffId);
		} else {
			tariff = new Tariff();
		}
		if (tariff == null) {
			throw new NotFoundException("Тариф не найден");
		}
		model.addAttribute("tariff", tariff);
		try {
			model.addAttribute("tariffElements", objectMapper.writeValueAsString(tariff.getTariffElements()));
		} catch (JsonProcessingException e) {
			log.error("", e);
		}
		return "tariff";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/tariff", headers = "Accept=application/json")
	public @ResponseBody void update(@RequestBody Tariff tariff) {
		if (StringUtils.isEmpty(tariff.getId())) {
			tariff.setId(null);
			tariffManager.create(tariff);
		} else {
			tariffManager.update(tariff);
		}
	}

	@RequestMapping(method = RequestMethod.POST, value = "tariff/delete")
	public @ResponseBody void delete(@RequestParam("tariffId") String tariffId) throws Exception {
		Tariff tariff = tariffManager.find(tariffId);
		if (tariff != null) {
			tariffManager.remove(tariff);
		}
	}

}
