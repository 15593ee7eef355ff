/*
 * Serves the admin pages and JSON endpoints that read and change the single Settings document
 * returned by SettingsManager.find(). Each page GET loads the current settings and puts one
 * section of it into the model for a named view, along with license feature flags and lookup
 * lists. Most POST handlers follow the same order: resolve the web user, check the license, load
 * the settings, clone them as the old state, overwrite one section from the bound request, save
 * with update(), then record an audit event comparing the old and new states. The caller-ID
 * handler also pushes the cleaned numbers into CallerIDPoolService before saving.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PasswordRules;
import com.pelvora.wnam.documents.RedirectFromHomeMethod;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.ProfileManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.services.socnet.esia.EsiaService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class SettingsController extends BaseController {

	@Autowired
	private SettingsManager settingsManager;
	
	@Autowired
	private LicenseManager licenseManager;
	
	@Autowired
	private SmsService smsService;
	
	@Autowired
	private QuizManager quizManager;
	
	@Autowired
	private TariffManager tariffManager;
	
	@Autowired
	private PageContainerManager pageContainerManager;
	
	@Autowired
	private AuthMethodManager authMethodManager;

    @Autowired
    private CallerIDPoolService callerIdPool;

	@Autowired
	private EsiaService esiaService;

	@Autowired
	private AppParameterManager env;

	@Autowired
	private AuditManager auditManager;
	
	@Autowired
	private ProfileManager profileManager;
	
	/**
	 * Renders the general settings page with the stored settings, every RedirectFromHomeMethod
	 * value for the selector, and whether the cluster feature is licensed.
	 */
	@RequestMapping(value = "/settings", method = RequestMethod.GET)
	public String get(ModelMap model) {
		
		Settings settings = settingsManager.find();

		model.addAttribute("redirs", RedirectFromHomeMethod.values());
		model.addAttribute("feat_ha", licenseManager.isEnabled("cluster"));
		model.addAttribute("settings", settings);
		return "settings";
	}

	@RequestMapping(value = "/settings/get", method = RequestMethod.GET)
	@ResponseBody
	public Settings getSettings() {
		return settingsManager.find();
	}

	/**
	 * Copies only the general fields listed below onto the stored settings, so the auth, redirect,
	 * limit, social network and password sections stay as they were. The clone is taken before any
	 * setter runs so that the audit event receives the previous values. The license check comes
	 * before the load, so a failed check leaves the settings untouched.
	 */
	@RequestMapping(value = "/settings", method = RequestMethod.POST)
	@ResponseBody
	public void update(Settings us) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
		settings.setRedirectFromHomeMethod(us.getRedirectFromHomeMethod());
		settings.setHomeForm(us.getHomeForm());
		settings.setDefaultProfileId(us.getDefaultProfileId());
        settings.setAccessCode(us.getAccessCode());
		settings.setTestInterfaces(us.isTestInterfaces());
		settings.setSiteHierarchy(us.isSiteHierarchy());
		settings.setApiEnabled(us.isApiEnabled());
		settings.setAsCheckInterval(us.getAsCheckInterval());
		// A voucher format is accepted only if it is longer than one character and contains A, X
		// or N after upper-casing. Otherwise the stored format is kept. Example: "aaNN-xx test"
		// becomes "AANN-XX TEST", passes the check, and is cut at its first space (index 7) to
		// "AANN-XX".
		String vf = us.getVoucherFormat().toUpperCase();
		if (vf.length() > 1 && (vf.contains("A") || vf.contains("X") || vf.contains("N"))) {
            // strip comment
            int j;
            // The test is j > 0, so a space at index 0 does not count as the start of a comment
            // and the string is kept whole.
            if ((j = vf.indexOf(' ')) > 0) vf = vf.substring(0, j);
            settings.setVoucherFormat(vf);
        }
		settings.setMaxMacPerPhone(us.getMaxMacPerPhone());
		settings.setClusterPrimaryIp(us.getClusterPrimaryIp());
		settings.setClusterBackupIp(us.getClusterBackupIp());
		settings.setClusterClusterIp(us.getClusterClusterIp());
		settings.setCnaForm(us.getCnaForm());
        settings.setCheckTicket(us.getCheckTicket());
        // Ticket-check settings are kept only when the flag is exactly true. A false or null flag
        // clears them, so stale settings are not saved while checking is off.
        if(settings.getCheckTicket() != null && settings.getCheckTicket()) {
            settings.setCheckTicketSettings(us.getCheckTicketSettings());
        } else {
            settings.setCheckTicketSettings(null);
        }
		settingsManager.update(settings);
        auditManager.updateEvent(user,oldSettings,settings);
	}

    @RequestMapping(value = "/settings/phones", method = RequestMethod.POST)
    @ResponseBody
    public void updateCallerNumbers(@RequestParam String phoneNumbers) throws WnamException {
        WebInterfaceUser user=getWebInterfaceUser();
        // Removes +, (, ) and - first, then splits on commas, semicolons and single whitespace
        // characters. A space inside a number therefore breaks it into separate tokens.
        phoneNumbers = phoneNumbers.replaceAll("[+()-]", "");
        String[] numbers = phoneNumbers.split("[,;\\s]");
        List<String> list = Arrays.asList(numbers);
        Set<String> numberSet = new LinkedHashSet<>();
        for (String s : list) {
            // Each token keeps only digits and #. Tokens left empty, such as the gap produced by
            // "; ", are dropped. The LinkedHashSet removes duplicates and keeps first-seen order.
            // Example: "+7(495)123-45-67; 100#,100#" yields {74951234567, 100#}.
            s = s.replaceAll("[^\\d#]", "");
            if (!s.isEmpty()) {
                numberSet.add(s);
            }
        }

        Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
        settings.setCallerIdNumbers(numberSet);
        // The pool is updated from the same set before the settings are saved, so both hold
        // identical numbers.
        callerIdPool.updatePool(numberSet);
        settingsManager.update(settings);
        auditManager.updateEvent(user,oldSettings,settings);
    }

	/**
	 * Turns the method ids stored in settings into AuthMethod documents in the order findAll
	 * returns them. Null results are skipped. When no ids are stored, the view gets an empty list.
	 */
	@RequestMapping(value = "/settings_auth_new", method = RequestMethod.GET)
	public String getAuth(ModelMap model) {
		Settings settings = settingsManager.find();
        Collection<String> methodIds = settings.getAuthMethods();
        List<AuthMethod> methods = new ArrayList<AuthMethod>();
        if (methodIds != null) {
            for (AuthMethod m : authMethodManager.findAll(methodIds)) {
                if (m != null) methods.add(m);
            }
        }
		model.addAttribute("authMethods", methods);
		return "settings_auth_new";
	}

    @RequestMapping(value = "/settings_auth_new", method = RequestMethod.POST)
    @ResponseBody
    public void updateAuth(@RequestParam(defaultValue = "") List<String> methods) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        checkLicense();
        Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
        settings.setAuthMethods(methods);
        settingsManager.update(settings);
        auditManager.updateEvent(user, oldSettings, settings);
    }
		
	@Deprecated
	@RequestMapping(value = "/settings_auth", method = RequestMethod.GET)
	public String getAuthOld(ModelMap model) {
		
		Settings settings = settingsManager.find();
		// Fetches the current SMS balance from the SMS service on every page load and writes it
		// into the auth params before they go to the view.
		settings.getAuthParams().setSmsBalance(smsService.getBalance());
		AuthParams ap = settings.getAuthParams();



		model.addAttribute("auth", ap);
		model.addAttribute("authMethods", authMethodManager.findAll());
        model.addAttribute("feat_adv", licenseManager.isEnabled("adv"));
		model.addAttribute("methods", AccessMethod.values());
		model.addAttribute("smsproviders", SmsProviders.getValues());
		model.addAttribute("callproviders", CallProviders.values());
		model.addAttribute("profiles", profileManager.findAll());
		return "settings_auth";
	}
	
	@Deprecated
	@RequestMapping(value = "/settings_auth", method = RequestMethod.POST)
	@ResponseBody
	public void updateAuthOld(AuthParams us) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
        // Every access method except TRANSPARENT, EXTERNAL and COMPLEX shows a page, so its
        // formName must name an existing PageContainer. When it does not, an exception is thrown
        // before anything is saved.
        if(AccessMethod.TRANSPARENT!=us.getMethod() &&
				AccessMethod.EXTERNAL != us.getMethod() &&
				AccessMethod.COMPLEX != us.getMethod()) {
        	PageContainer pageContainer = pageContainerManager.find(us.getFormName());
        	if (pageContainer == null) throw new WnamException("Выберите шаблон, демонстрируемый пользователю для данного метода");
        }
		// The whole AuthParams object from the request replaces the stored one. Any field the form
		// does not post is not kept from the old value.
		settings.setAuthParams(us);
		settingsManager.update(settings);
        auditManager.updateEvent(user,oldSettings,settings);
	}

	/**
	 * Renders the redirect page with the stored redirect params, the adv and pay license flags,
	 * all tariffs and the quiz names for selection.
	 */
	@RequestMapping(value = "/settings_redirect", method = RequestMethod.GET)
	public String getRedirect(ModelMap model) {
		Settings settings = settingsManager.find();
		RedirectParams rp = settings.getRedirectParams();
		model.addAttribute("redirect", rp);
		model.addAttribute("feat_adv", licenseManager.isEnabled("adv"));
		model.addAttribute("pay", licenseManager.isEnabled("pay"));
		model.addAttribute("tariffList", tariffManager.findAll());
		model.addAttribute("quizList", quizManager.findNames());
		return "settings_redirect";
	}
	
	@RequestMapping(value = "/settings_redirect", method = RequestMethod.POST)
	@ResponseBody
	public void updateRedirect(RedirectParams us) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
        if (!"".equals(us.getRedirectURL()) && !us.getRedirectURL().toLowerCase().startsWith("http://") && !us.getRedirectURL().toLowerCase().startsWith("https://")) us.setRedirectURL("http://" + us.getRedirectURL());
        // Only the FORM method needs a page, so only then must formName resolve to a
        // PageContainer. A missing one aborts the update before saving.
        if(RedirectParams.Method.FORM==us.getMethod()) {
        	PageContainer pageContainer = pageContainerManager.find(us.getFormName());
        	if(pageContainer==null) throw new WnamException("Выберите шаблон, демонстрируемый пользователю для данного метода");
        }
		settings.setRedirectParams(us);
		settingsManager.update(settings);
        auditManager.updateEvent(user,oldSettings,settings);
	}
	
	@RequestMapping(value = "/settings_limit", method = RequestMethod.GET)
	public String getLimit(ModelMap model) {
		Settings settings = settingsManager.find();
		LimitParams lp = settings.getLimitParams();
		model.addAttribute("lp", lp);
		return "settings_limit";
	}
	
	/**
	 * Replaces the whole limit section with the bound LimitParams, using the same license check,
	 * clone, save and audit order as the other updates.
	 */
	@RequestMapping(value = "/settings_limit", method = RequestMethod.POST)
	@ResponseBody
	public void updateLimit(LimitParams lp) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
        NamedDocument oldSettings = settings.clone();
        settings.setLimitParams(lp);
		settingsManager.update(settings);
		auditManager.updateEvent(user, oldSettings, settings);
	}

	@RequestMapping(value = "/settings_socnet", method = RequestMethod.GET)
	public String getSocnet(ModelMap model) {
		Settings settings = settingsManager.find();
		for(SocnetType sn : SocnetType.values()) {
			// Adds one model attribute per SocnetType, named by its constant name and holding that
			// network's params. The value is null when the map has no entry for that type.
			model.addAttribute(sn.name(), settings.getSocnetParams().get(sn));
		}
		model.addAttribute("esia", licenseManager.isEnabled("esia"));
		// The certificate path comes from the application parameter and falls back to a fixed
		// default directory when the parameter is unset.
		model.addAttribute("esia_cert_path", env.getProperty("esia_certificate_path", "/home/wnam"));
		
		return "settings_socnet";
	}

	@RequestMapping(value = "/settings_socnet", method = RequestMethod.POST)
	@ResponseBody
	public void updateSocnet(SocnetParams socnetParams, SocnetType socnet) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
		NamedDocument oldSettings = settings.clone();
		// Only the entry for the posted network type is replaced in the map, so the other networks
		// keep their settings.
		settings.getSocnetParams().put(socnet, socnetParams);
		settingsManager.update(settings);
		auditManager.updateEvent(user, oldSettings, settings);
	}

	@GetMapping("/settings_socnet/esia/certificate")
	@ResponseBody
	public Boolean checkEsiaCertificate() {
		return esiaService.checkEsiaCertificate();
	}

	@PostMapping("/settings_socnet/esia/certificate")
	@ResponseBody
	public void generateEsiaCertificate(@RequestParam String organizationalUnit, @RequestParam String organization, @RequestParam String city, @RequestParam String email) throws Exception {
		// Builds the certificate subject as X.500 attribute keys. The country is fixed, and the
		// unit, organization, locality and email come from the request. The map is then handed to
		// the service that generates the certificate.
		Map<String, String> attr = new HashMap<>();
		attr.put("C", "RU");
		attr.put("OU",  organizationalUnit);
		attr.put("O", organization);
		attr.put("L", city);
		attr.put("E", email);

		log.debug("Generate certificate with parameters {}", attr);

		esiaService.generateCertificate(attr);
	}

	@RequestMapping(value = "settings/password", method = RequestMethod.POST)
	@ResponseBody
	public void updatePasswordRules(PasswordRules pr) throws WnamException {
		WebInterfaceUser user = getWebInterfaceUser();
		checkLicense();
		Settings settings = settingsManager.find();
        NamedDocument oldSettings=settings.clone();
        settings.setPasswordRules(pr);
		settingsManager.update(settings);
        auditManager.updateEvent(user,oldSettings,settings);
	}

	/**
	 * Throws a WnamException when the license is not valid. Callers invoke it before loading or
	 * changing the settings.
	 */
	private void checkLicense() throws WnamException {
		if(!licenseManager.isValid()) throw new WnamException("Не найдена лицензия");
	}
}
