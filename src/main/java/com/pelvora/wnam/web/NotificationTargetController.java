/*
 * Manages notification targets: listing, loading, saving, deleting and sending a test
 * notification. Saving and testing both pass validateNotification first, which requires at least
 * one type, a name, a handler type and that handler's own setting. Saving treats a blank id as a
 * new target. For an existing one it copies the create date, last-use date and execute count from
 * the stored record, so values posted from the form cannot replace them.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Notification;
import com.pelvora.wnam.documents.NotificationTarget;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.NotificationTargetManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.NotificationService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/notifications")
public class NotificationTargetController extends BaseController {

	@Autowired
	private NotificationTargetManager manager;

	@Autowired
	private SiteManager siteManager;

	@Autowired
	private NotificationService notificationService;

	@RequestMapping(method = RequestMethod.GET)
	public String get(ModelMap model) {
		model.put("notificationTypes", NotificationType.shortvalues);
		model.put("uniqueCriterias", NotificationTarget.UniqueCriteria.values());
		return "notifications";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/page")
	public @ResponseBody AjaxData<NotificationTarget> getDocuments() {
		return new AjaxData<NotificationTarget>(manager.findAll());
	}

	@RequestMapping(method = RequestMethod.GET, value = "/sites")
	public @ResponseBody AjaxData<Site> getSites() throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		if (user != null) {
			List<Site> sites = siteManager.findByUser(user);
			Collections.sort(sites);
			return new AjaxData<Site>(sites);
		}
		return null;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public void update(NotificationTarget nt) throws WnamException {
		validateNotification(nt);
		if (nt.getId() == null || nt.getId().isEmpty()) {
			nt.setId(null);
			nt.setCreateDate(System.currentTimeMillis());
			manager.create(nt);
		} else {
			NotificationTarget old = manager.find(nt.getId());
			if (old == null) {
				throw new WnamException("Нотификация не найдена");
			}
			// для сохранения
			nt.setCreateDate(old.getCreateDate());
			nt.setLastUseDate(old.getLastUseDate());
			nt.setNumberExecute(old.getNumberExecute());
			manager.update(nt);
		}
	}

	@RequestMapping(value = "/test", method = RequestMethod.POST)
	@ResponseBody
	public void test(NotificationTarget nt) throws WnamException {
		validateNotification(nt);
		if (nt.getTypes().isEmpty() || siteManager.findAll().isEmpty()) {
			return;
		}
		NotificationType nte = nt.getTypes().iterator().next();
		Site site;
		if (nt.getAllSites() != null && nt.getAllSites()) {
			site = siteManager.findAll().iterator().next();
		} else {
			site = siteManager.find(nt.getSites().iterator().next());
		}
		if (site == null) {
			return;
		}
		notificationService.put(new Notification(nte, "00:01:02:03:04:05", "192.168.1.1", "05:04:03:02:01:00",
				site.getId()));
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
	@ResponseBody
	public void delete(@PathVariable String id) throws WnamException {
		manager.remove(id);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/{id}")
	@ResponseBody
	public NotificationTarget notificationTarget(@PathVariable String id) {
		return manager.find(id);
	}

	/**
	 * Checks run in order and the first failure throws a WnamException, so the caller sees one
	 * message at a time. GET and POST need a URL, SCRIPT a script path and MLA an address, where
	 * null or whitespace-only counts as missing.
	 */
	private void validateNotification(NotificationTarget nt) throws WnamException {
		if (nt.getTypes().isEmpty()) {
			throw new WnamException("Не указан тип");
		}
		if (nt.getName() == null || nt.getName().trim().isEmpty()) {
			throw new WnamException("Не указано название");
		}
		if (nt.getHandlerType() == null) {
			throw new WnamException("Не указан обработчик");
		}
		switch (nt.getHandlerType()) {
		case GET:
		case POST:
			if (nt.getRequestUrl() == null || nt.getRequestUrl().trim().isEmpty()) {
				throw new WnamException("Не указан URL");
			}
			break;
		case SCRIPT:
			if (nt.getScriptPath() == null || nt.getScriptPath().trim().isEmpty()) {
				throw new WnamException("Не указан скрипт");
			}
			break;
		case MLA:
			if (nt.getMlaAddress() == null || nt.getMlaAddress().trim().isEmpty()) {
				throw new WnamException("Не указан адрес MLA");
			}
			break;
		}
	}

}
