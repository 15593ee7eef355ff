/*
 * Manages profiles through a page, a JSON list and POST/DELETE calls, and keeps profile names
 * unique by looking the name up with findByName before each write. getPageName supplies the view
 * name and is protected, so a subclass can return another view.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Profile;
import com.pelvora.wnam.manager.ProfileManager;

import java.rmi.RemoteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/profiles")
public class ProfilesController extends BaseController {

	@Autowired
	private ProfileManager manager;

	@RequestMapping(method = RequestMethod.GET)
	public String get() throws RemoteException {
		return getPageName();
	}

	@RequestMapping(method = RequestMethod.GET, value = "/page")
	public @ResponseBody AjaxData<Profile> getDocuments() {
		return new AjaxData<Profile>(manager.findAll());
	}

	@RequestMapping(method = RequestMethod.POST)
	public @ResponseBody void update(Profile profile) throws Exception {
		if (StringUtils.isEmpty(profile.getId())) {
			Profile oldProfile = manager.findByName(profile.getName());
			if (oldProfile != null) {
				throw new Exception("Профиль с таким именем уже есть");
			}
			profile.setId(null);
			manager.create(profile);
		} else {
			Profile oldProfile = manager.find(profile.getId());
			if (oldProfile == null) {
				throw new Exception("Профиль не найден");
			}
			Profile profile2 = manager.findByName(profile.getName());
			if (profile2 != null && !profile2.getId().equals(profile.getId())) {
				throw new Exception("Профиль с таким именем уже есть");
			}
			manager.update(profile);
		}
	}

	@RequestMapping(method = RequestMethod.DELETE)
	public @ResponseBody void delete(@RequestParam("profileId") String id) throws Exception {
		Profile deletedProfile = manager.find(id);
		if (deletedProfile == null) {
			throw new Exception("Профиль не найден");
		}
		manager.remove(deletedProfile);
	}

	protected String getPageName() {
		return "profiles";
	}

}
