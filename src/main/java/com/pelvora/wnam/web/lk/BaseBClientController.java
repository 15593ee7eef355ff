/*
 * Shared base for business-client controllers. It gives subclasses the client manager and
 * fillModel, which loads the reference data the client forms need. That data covers billing,
 * access servers, access methods, providers, tariffs, quizzes, languages, categories and candidate
 * owners, plus feature flags. The bclients flag is read once after injection, and every later
 * fillModel call reuses it.
 */
package com.pelvora.wnam.web.lk;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Category;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.DomruBillingManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.web.BaseController;

import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;

public abstract class BaseBClientController extends BaseController {

	/**
	 * Protected so subclasses call the manager directly.
	 */
	@Autowired
	protected BClientManager manager;
	@Autowired
	private SiteManager siteManager;
	@Autowired
	private AccessServerManager accessServerManager;
	@Autowired
	private LicenseManager licenseManager;
	@Autowired
	private SettingsManager settingsManager;
	@Autowired
	private QuizManager quizManager;
	@Autowired
	private TariffManager tariffManager;
	@Autowired
	private WebInterfaceUserManager userManager;
	@Autowired
	private DomruBillingManager domruBillingManager;
	@Autowired
	private AppParameterManager environment;
	
	private boolean bclients;

	@PostConstruct
	public void init() {
		// Defaults to "false". parseBoolean gives true only for "true" in any letter case, so
		// "yes" or "1" leaves the feature off.
		bclients = Boolean.parseBoolean(environment.getProperty("bclients", "false"));
	}
	
	protected void fillModel(ModelMap model) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();

		model.addAttribute("domru_billings", domruBillingManager.findAll());
		model.addAttribute("as", accessServerManager.findAll());
		model.addAttribute("accessMethods", AccessMethod.values());
		model.addAttribute("smsproviders", SmsProviders.getValues());
		model.addAttribute("callproviders", CallProviders.values());
		model.addAttribute("nextnumber", siteManager.getNextId());
		model.addAttribute("hierarchy", settingsManager.find().isSiteHierarchy());
		model.addAttribute("feat_adv", licenseManager.isEnabled("adv"));	
		model.addAttribute("pay", licenseManager.isEnabled("pay"));	
		model.addAttribute("tariffList", tariffManager.findAll());
		// Admins get every quiz name, users with quiz rights only quizzes owned by their login,
		// and everyone else gets no quizList attribute at all.
		if (user.getRole() == WebInterfaceUser.Role.ADMIN)
			model.addAttribute("quizList", quizManager.findNames());
		else if (user.isManageQuiz())
			model.addAttribute("quizList", quizManager.findByOwner(user.getLogin()));
		model.addAttribute("languages", PageContainer.LANGUAGES);
		// Admins can always manage SSIDs, and other users only when granted that right.
		model.addAttribute("manageSsid", user.isAdmin() || user.isManageSsid());
		model.addAttribute("feat_siteowner", true);
		model.addAttribute("categories", Category.values());
		// Candidate owners are users whose role is ADVAGENT, ADVERTISER or SITEOWNER, passed to
		// the query as role names.
		model.addAttribute("owners", userManager.findByRoles(Arrays.asList(new String[] { WebInterfaceUser.Role.ADVAGENT.name(), WebInterfaceUser.Role.ADVERTISER.name(), WebInterfaceUser.Role.SITEOWNER.name() })));
		model.addAttribute("feat_bclients", bclients);
	}
}
