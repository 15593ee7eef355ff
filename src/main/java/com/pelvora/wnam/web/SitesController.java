/*
 * Serves the site administration screens under two URL prefixes. The GET root fills a view model
 * with lookup lists, while the other endpoints return JSON or plain strings for listing, creating,
 * updating, deleting and re-parenting sites, plus SSID, category and session-flush actions. Sites
 * are read and written through SiteManager, and create, update, delete and child re-parenting
 * record audit events against the prior state. Access depends on the current user's role:
 * admin-only actions throw an access-denied WnamException, and site-owner users are limited to
 * their business clients' sites, with most fields of their updates copied back from the stored
 * site. Table rows are wrapped in SiteWrapper, which adds a localized type label, a selection flag
 * and the last-used value.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.documents.Coordinates;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SiteCategory;
import com.pelvora.wnam.documents.SsidParams;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.manager.AuthMethodManager;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.ProfileManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteCategoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.TariffManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.manager.licenses.OverlimitLicense;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.vendors.MikrotikService;
import com.pelvora.wnam.services.vendors.VendorService;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.web.dto.SelectedObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under two prefixes so the same handlers answer at both paths; getPageName supplies the
 * view name returned by the GET root.
 */
@Controller
@RequestMapping({"/wnam/sites", "/lk/sites"})
public class SitesController extends BaseController {

    // Main site store; every handler except the category ones goes through it.
    @Autowired
    private SiteManager manager;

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
    private PageContainerManager pageContainerManager;

    @Autowired
    private SiteCategoryManager siteCategoryManager;

    @Autowired
    private MikrotikService mikrotikService;

    @Autowired
    private AuthMethodManager authMethodManager;

    @Autowired
    private BClientManager bClientManager;

    @Autowired
    private VendorService vendorService;

    @Autowired
    private AuditManager auditManager;

    // Read for the use_area_coordinates flag, with the string "false" passed as the fallback.
    @Autowired
    private AppParameterManager env;

    @Autowired
    private ProfileManager profileManager;

    // Renders the main page by putting access servers, enum lists, license feature flags and
    // lookup lists into the model. The quiz list depends on role: admins get all quiz names, users
    // with quiz rights get only the quizzes they own, and others get no quizList attribute at all.
    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) throws WnamException {

        WebInterfaceUser user = getWebInterfaceUser();

        List<AccessServer> as = new ArrayList<>(accessServerManager.findAll());
        // Sorts a new list by place with null places first, so servers without a place sort ahead
        // instead of failing in the comparator.
        as.sort(Comparator.comparing(AccessServer::getPlace, Comparator.nullsFirst(Comparator.naturalOrder())));

        model.addAttribute("as", as);
        model.addAttribute("accessMethods", AccessMethod.values());
        model.addAttribute("smsproviders", SmsProviders.getValues());
        model.addAttribute("callproviders", CallProviders.values());
        // The create form's suggested id comes from the manager.
        model.addAttribute("nextnumber", manager.getNextId());
        model.addAttribute("hierarchy", settingsManager.find().isSiteHierarchy());
        model.addAttribute("feat_adv", licenseManager.isEnabled("adv"));
        model.addAttribute("pay", licenseManager.isEnabled("pay"));
        model.addAttribute("brand_mskdit", licenseManager.getBrand() == Brand.MSKDIT);
        model.addAttribute("use_area_coordinates", env.getProperty("use_area_coordinates", "false"));
        model.addAttribute("tariffList", tariffManager.findAll());
        if (user.getRole() == WebInterfaceUser.Role.ADMIN) {
            model.addAttribute("quizList", quizManager.findNames());
        } else if (user.isManageQuiz()) {
            model.addAttribute("quizList", quizManager.findByOwner(user.getLogin()));
        }
        model.addAttribute("languages", PageContainer.LANGUAGES);
        // Admins can always manage SSIDs; other users only with the explicit flag.
        model.addAttribute("manageSsid", user.isAdmin() || user.isManageSsid());
        model.addAttribute("authMethods", authMethodManager.findAll());
        model.addAttribute("profiles", profileManager.findAll());

        return getPageName();
    }

    // Returns the stored Site as JSON; the result of find is passed through unchanged, including
    // for an unknown id.
    @RequestMapping(method = RequestMethod.GET, value = "/{siteId}")
    public @ResponseBody Site get(@PathVariable String siteId) {
        return manager.find(siteId);
    }

    // Builds the site table rows in one of three ways. A non-owner who filters by bclient gets
    // that client set's sites. A site owner sees sites filtered by their own clients, narrowed to
    // the requested bclient only when it is in their set. Everyone else gets all sites.
    @RequestMapping(method = RequestMethod.GET, value = "/page")
    public @ResponseBody AjaxData<SiteWrapper> getDocuments(HttpServletRequest request) throws WnamException {

        String lang = getLanguage(request);
        WebInterfaceUser user = getWebInterfaceUser();
        String bclient = request.getParameter("bclient");
        Collection<Site> sites;
        // A non-owner who sends bclient with an empty value gets no rows rather than every site.
        if (bclient != null && !user.getRole().isSiteOwner()) {
            if (bclient.isEmpty()) {
                return new AjaxData<>(Collections.emptyList());
            }
            sites = manager.findByClients(bClientManager.getClientsId(bclient));
        } else if (user.getRole().isSiteOwner()) {
            Set<String> clients = bClientManager.getClientsId(user.getBclient());
            // Example: an owner whose client set is {A,B} who sends bclient=B is switched to B's
            // client ids, while bclient=C is ignored and {A,B} stays in use.
            if (bclient != null && clients.contains(bclient)) {
                clients = bClientManager.getClientsId(bclient);
            }
            sites = manager.findAllFiltered(user, clients);
        } else {
            sites = manager.findAll();
        }
        // Fetched once per request and shared by all rows; sites missing from the map get -1.
        Map<String, Integer> lastUsedMap = getLastUsed();
        return new AjaxData<>(sites.stream()
                .map(s -> new SiteWrapper(lang, s, lastUsedMap.getOrDefault(s.getId(), -1)))
                .collect(Collectors.toList()));
    }

    // Map from site id to the manager's last-used value, used by every list endpoint here.
    private Map<String, Integer> getLastUsed() {
        return manager.getLastUsedMin();
    }

    // When the bclient parameter is present, whatever its value, returns every site as its id, an
    // "id address" label and its bclient. Without the parameter the response is an empty AjaxData.
    @RequestMapping(method = RequestMethod.GET, value = "/select")
    public @ResponseBody AjaxData<SelectedObject> getSelectedSites(HttpServletRequest request) {
        String bclient = request.getParameter("bclient");
        if (bclient != null) {
            return new AjaxData<>(manager.findAll()
                    .stream()
                    .map(s -> new SelectedObject(s.getId(), s.getId() + " " + s.getAddress(), s.getBclient()))
                    .collect(Collectors.toList()));
        }
        return new AjaxData<>();
    }

    // Admin-only bulk assignment of business clients: each posted entry's bclient is written to
    // the site with that id, one manager call per entry, in list order, with no audit event.
    @RequestMapping(method = RequestMethod.POST, value = "/select")
    public @ResponseBody void selectedSites(@RequestBody List<SelectedObject> sites) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        for (SelectedObject ss : sites) {
            manager.updateBClient(ss.getId(), ss.getBclient());
        }
    }

    // Admin-only creation. The license limit is checked before the duplicate-id and id-character
    // checks. The subnet field is then rebuilt and fixed default coordinates are set before the
    // site is stored and audited.
    @RequestMapping(method = RequestMethod.POST, value = "/create")
    public @ResponseBody void create(Site site) throws Exception {

        WebInterfaceUser user = getWebInterfaceUser();
        if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        checkLicense();
        Site oldSite = manager.find(site.getId());
        if (oldSite != null) {
            throw new WnamException("Площадка с таким номером уже существует");
        }
        // An id containing either slash, for example "a/b" or "a\b", is rejected.
        if (site.getId().contains("/") || site.getId().contains("\\")) {
            throw new WnamException("Недопустимые символы в номере площадки");
        }
        String ip_list = Utils.verifyMatchingSubnets(site.getAssigned_subnet());
        Set<String> macs = manager.getMacs(site);
        String mac_list = "";
        if (macs != null && !macs.isEmpty()) {
            mac_list = (ip_list.length() > 0 ? " " : "") + String.join(" ", macs);
        }
        site.setAssigned_subnet(ip_list + mac_list);
        // Every new site starts at the same fixed coordinates, whatever was posted.
        site.setCoordinates(new Coordinates("55.752113", "37.620226"));
        manager.create(site);
        auditManager.createEvent(user, site);

    }

    // Throws when the license is invalid. A location limit of 0 means unlimited, and only
    // SITE-type sites are counted, not regions, zones or WAPs. With a limit of 10 and 10 existing
    // sites, the overlimit flag is set and the call throws; with 9 sites the flag is cleared.
    private void checkLicense() throws WnamException {

        if (!licenseManager.isValid()) {
            throw new WnamException("Лицензия не установлена или не действительна");
        }

        int maxs = licenseManager.numEnabled("location");
        if ((maxs != 0) && (maxs <= manager.getCount(Site.Type.SITE))) {
            licenseManager.setOverlimit(OverlimitLicense.SITES);
            throw new WnamException("Превышено лизензируемое ограничение. Максимальное число площадок: " + maxs);
        }

        if ((maxs != 0) && (maxs > manager.getCount(Site.Type.SITE))) {
            licenseManager.removeOverlimit(OverlimitLicense.SITES);
        }

    }

    // Requires a stored site with the posted id. Ad key and ad units always come from the stored
    // site. Site owners go through updateSiteOwner, but only for a site among their filtered
    // sites; other users get full validation and normalization here.
    @RequestMapping(method = RequestMethod.POST, value = "/update")
    public @ResponseBody void update(Site site) throws Exception {

        WebInterfaceUser user = getWebInterfaceUser();

        Site oldSite = manager.find(site.getId());
        if (oldSite == null) {
            throw new Exception("Площадка не найдена");
        }
        // Only the disabled-to-enabled transition runs the license check, so saving an already
        // enabled site never recounts against the limit.
        if (!oldSite.isEnabled() && site.isEnabled()) {
            checkLicense();
        }
        site.setAd_key(oldSite.getAd_key());
        site.setAdUnits(oldSite.getAdUnits());

        if (user.getRole().isSiteOwner()) {

            // Owner access check: the stored site's id must appear among the sites filtered for
            // the owner's clients. The posted bclient is then discarded in favour of the stored
            // one.
            if (manager.findAllFiltered(user, bClientManager.getClientsId(user.getBclient())).stream()
                    .noneMatch(s -> s.getId().equals(oldSite.getId()))) {
                throw new WnamException(WnamException.ACCESS_DENIED);
            }
            site.setBclient(oldSite.getBclient());
            updateSiteOwner(user, site, oldSite);

        } else {

            // Same subnet-plus-MAC rebuild as in create.
            String ip_list = Utils.verifyMatchingSubnets(site.getAssigned_subnet());
            Set<String> macs = manager.getMacs(site);
            String mac_list = "";
            if (macs != null && !macs.isEmpty()) {
                mac_list = (ip_list.length() > 0 ? " " : "") + String.join(" ", macs);
            }
            site.setAssigned_subnet(ip_list + mac_list);
            // Removes all whitespace, so "a, b" becomes "a,b"; the field is dereferenced, so it
            // must be present.
            site.setAccess_server_ext(site.getAccess_server_ext().replaceAll("\\s+", ""));
            // Radius and SSID params fall back to the stored values when the form leaves them
            // null, so a missing field does not erase a stored setting.
            if ((site.getRadius() == null) && (oldSite.getRadius() != null)) {
                site.setRadius(oldSite.getRadius());
            }
            if (site.getSsidParams() == null && oldSite.getSsidParams() != null) {
                site.setSsidParams(oldSite.getSsidParams());
            }

            // parentV caches the parent's address; it stays as posted when the parent id does not
            // resolve.
            if (site.getParent() != null) {
                Site parent = manager.find(site.getParent());
                if (parent != null) {
                    site.setParentV(parent.getAddress());
                }
            }

            // A missing auth method clears the auth params. Any method other than TRANSPARENT,
            // EXTERNAL or COMPLEX needs a form name that resolves to an existing PageContainer, or
            // the update is refused.
            if (site.getAuthParams().getMethod() == null) {
                site.setAuthParams(null);
            } else if (site.getAuthParams().getMethod() != AccessMethod.TRANSPARENT &&
                    site.getAuthParams().getMethod() != AccessMethod.EXTERNAL &&
                    site.getAuthParams().getMethod() != AccessMethod.COMPLEX) {
                PageContainer pageContainer = pageContainerManager.find(site.getAuthParams().getFormName());
                if (pageContainer == null) {
                    throw new WnamException("Выберите шаблон, демонстрируемый пользователю для выбранного метода авторизации");
                }
            }

            // Redirect params follow the same pattern: they are cleared when there is no method,
            // and the FORM method needs an existing PageContainer.
            if (site.getRedirectParams().getMethod() == null) {
                site.setRedirectParams(null);
            } else if (site.getRedirectParams().getMethod() == RedirectParams.Method.FORM) {
                PageContainer pageContainer = pageContainerManager.find(site.getRedirectParams().getFormName());
                if (pageContainer == null) {
                    throw new WnamException("Выберите шаблон, демонстрируемый пользователю для выбранного метода перенаправления");
                }
            }

            // Limit params are cleared when their method is missing. Otherwise, switching the SMS
            // site batch limit check on, where the stored site had limit params with it off,
            // resets the remaining count to the configured batch limit and clears both
            // notification flags. Switching it off sets the count to 0 and clears the flags. If
            // the stored site had no limit params, neither reset runs.
            if (site.getLimitParams().getMethod() == null) {
                site.setLimitParams(null);
            } else {
                if (site.getLimitParams().isCheckSmsSiteBatchLimit() &&
                        oldSite.getLimitParams() != null &&
                        !oldSite.getLimitParams().isCheckSmsSiteBatchLimit()) {
                    site.setSmsSiteBatchLimitLeft(site.getLimitParams().getSmsSiteBatchLimit());
                    site.setSmsSiteBatchLimitNotified100Percent(false);
                    site.setSmsSiteBatchLimitNotified80Percent(false);
                }
                if (!site.getLimitParams().isCheckSmsSiteBatchLimit() &&
                        oldSite.getLimitParams() != null &&
                        oldSite.getLimitParams().isCheckSmsSiteBatchLimit()) {
                    site.setSmsSiteBatchLimitLeft(0);
                    site.setSmsSiteBatchLimitNotified100Percent(false);
                    site.setSmsSiteBatchLimitNotified80Percent(false);
                }

            }
            // Saved, then audited with the stored site as the before image.
            manager.update(site);
            auditManager.updateEvent(user, oldSite, site);
        }

    }

    // Limits what a site owner can change. Auth params come from the stored site except for the
    // form name, which the owner may set. Comment, AP MAC and name, parent, enabled, subnet, tag
    // and request_em are all copied back from the stored site. Redirect and limit params are taken
    // from the form but set to null when their method is empty.
    private void updateSiteOwner(WebInterfaceUser user, Site site, Site oldSite) {

        String formName = site.getAuthParams().getFormName();
        site.setAuthParams(oldSite.getAuthParams());
        if (site.getAuthParams() != null) {
            site.getAuthParams().setFormName(formName);
        }

        if (site.getRedirectParams().getMethod() == null) {
            site.setRedirectParams(null);
        }

        if (site.getLimitParams().getMethod() == null) {
            site.setLimitParams(null);
        }

        // SSID params come from the stored site when the owner lacks SSID rights, or when the form
        // left them null.
        if (!user.isManageSsid() || (site.getSsidParams() == null && oldSite.getSsidParams() != null)) {
            site.setSsidParams(oldSite.getSsidParams());
        }

        if ((site.getRadius() == null) && (oldSite.getRadius() != null)) {
            site.setRadius(oldSite.getRadius());
        }

        site.setComment(oldSite.getComment());
        site.setAp_mac(oldSite.getAp_mac());
        site.setAp_name(oldSite.getAp_name());
        site.setParent(oldSite.getParent());
        site.setParentV(oldSite.getParentV());
        // Copying enabled back means an owner's enable or disable choice is dropped on save.
        site.setEnabled(oldSite.isEnabled());
        site.setAssigned_subnet(oldSite.getAssigned_subnet());
        site.setTag(oldSite.getTag());
        site.setRequest_em(oldSite.isRequest_em());

        manager.update(site);
        auditManager.updateEvent(user, oldSite, site);
    }

    // Admin-only; the number parameter is the site id. An unknown id throws a plain Exception
    // rather than a WnamException.
    @RequestMapping(method = RequestMethod.DELETE, value = "/delete")
    public @ResponseBody void delete(@RequestParam("number") String number) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
        Site site = manager.find(number);
        if (site == null) {
            throw new Exception("Площадка не найдена");
        }
        manager.remove(site);
        auditManager.deleteEvent(user, site);
    }

    // Lists candidate parents for a site of the given type along the chain REGION, SITE, ZONE,
    // WAP. Type SITE returns regions, ZONE returns sites and WAP returns zones; any other string,
    // including REGION, returns an empty list. The type must match the enum name exactly, and
    // results are ordered by site number.
    @RequestMapping(value = "/parents/{type}", method = RequestMethod.GET)
    public @ResponseBody
    Collection<SiteWrapper> getParents(@PathVariable String type, HttpServletRequest request) {
        String lang = getLanguage(request);
        List<SiteWrapper> result = new ArrayList<>();
        Map<String, Integer> lastUsedMap = getLastUsed();
        for (Site s : manager.findAll(Comparator.comparingInt(Site::getNumber))) {
            if ((Site.Type.SITE.name().equals(type) && s.getType() == Site.Type.REGION) ||
                    (Site.Type.ZONE.name().equals(type) && s.getType() == Site.Type.SITE) ||
                    (Site.Type.WAP.name().equals(type) && s.getType() == Site.Type.ZONE)) {
                result.add(new SiteWrapper(lang, s, lastUsedMap.getOrDefault(s.getId(), -1)));
            }
        }
        return result;
    }

    // Counterpart of getParents for an existing site. It lists all sites one level below its type,
    // for example zones for a SITE, and flags as selected those whose parent is this site. A WAP
    // has no child type, so it yields an empty list, and an unknown id throws RemoteException.
    @RequestMapping(value = "/childs/{siteId}", method = RequestMethod.GET)
    public @ResponseBody
    Collection<SiteWrapper> getChilds(@PathVariable String siteId, HttpServletRequest request) throws Exception {
        String lang = getLanguage(request);
        Site site = manager.find(siteId);
        if (site == null) {
            throw new RemoteException("Site not found");
        }
        List<SiteWrapper> result = new ArrayList<>();
        Map<String, Integer> lastUsedMap = getLastUsed();
        for (Site s : manager.findAll(Comparator.comparingInt(Site::getNumber))) {
            if ((site.getType() == Site.Type.REGION && s.getType() == Site.Type.SITE) ||
                    (site.getType() == Site.Type.SITE && s.getType() == Site.Type.ZONE) ||
                    (site.getType() == Site.Type.ZONE && s.getType() == Site.Type.WAP)) {
                result.add(new SiteWrapper(lang, s, site, lastUsedMap.getOrDefault(s.getId(), -1)));
            }
        }
        return result;
    }

    // Replaces a site's children with the ids sent as request parameter names; the values are
    // ignored, and site owners are refused. The first pass detaches current children absent from
    // the parameters. The second pass attaches every parameter name that resolves to a site,
    // setting the parent and cached parent address. Names that are not site ids are skipped, and
    // children already attached are saved and audited again.
    @RequestMapping(value = "/update_childs/{siteId}", method = RequestMethod.POST)
    public @ResponseBody
    void updateChilds(@PathVariable String siteId, HttpServletRequest request) throws Exception {

        WebInterfaceUser user = getWebInterfaceUser();
        if (user.getRole().isSiteOwner()) {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }

        Site site = manager.find(siteId);
        if (site == null) {
            throw new RemoteException("Site not found");
        }
        for (Site s : manager.findAll()) {
            if ((s.getParent() != null) && s.getParent().equals(siteId) && !request.getParameterMap().containsKey(s.getId())) {
                // The clone is taken before mutating so the audit gets the prior state; cloned
                // afterwards, the old and new images would be equal.
                NamedDocument oldSite = s.clone();
                s.setParent(null);
                s.setParentV(null);
                manager.update(s);
                auditManager.updateEvent(user, oldSite, s);
            }
        }
        for (String id : request.getParameterMap().keySet()) {
            Site s = manager.find(id);
            if (s != null) {
                NamedDocument oldSite = s.clone();
                s.setParent(siteId);
                s.setParentV(site.getAddress());
                manager.update(s);
                auditManager.updateEvent(user, oldSite, s);
            }
        }
    }

    // Refreshes SSID settings from the access server. Preconditions are checked in order: the site
    // exists, its access server exists, the server type is exactly "Mikrotik", and the site
    // already has SSID params. The fetched params replace the stored ones and are saved before
    // being returned.
    @RequestMapping(value = "/ssid/{site_id}", method = RequestMethod.GET)
    public @ResponseBody SsidParams getSsidParams(@PathVariable String site_id) throws Exception {
        Site site = manager.find(site_id);
        if (site == null) {
            throw new WnamException("Площадка не найдена");
        }
        AccessServer as = accessServerManager.find(site.getAccess_server());
        if (as == null) {
            throw new WnamException("Сервер доступа не привязан к площадке");
        }
        if (!"Mikrotik".equals(as.getType())) {
            throw new WnamException("Сервер доступа не поддерживает работу с SSID");
        }
        // The stored params serve only as a precondition; their value is replaced by what the
        // service returns.
        SsidParams sp = site.getSsidParams();
        if (sp == null) {
            throw new WnamException("Сначала установите имя wlan интерфейса");
        }
        sp = mikrotikService.getSsidData(as, site);
        site.setSsidParams(sp);
        manager.update(site);
        return sp;
    }

    // Saves SSID settings for the site named in ssidParams. Without a wlan interface it returns a
    // message string instead of throwing. When an SSID is given, the params are pushed to the
    // device and the service's string result is returned with nothing saved locally; otherwise
    // they are stored on the site and "OK" is returned.
    @RequestMapping(value = "/ssid", method = RequestMethod.POST)
    public @ResponseBody String postSsidParams(SsidParams ssidParams) throws Exception {
        Site site = manager.find(ssidParams.getSiteId());
        if (site == null) {
            throw new WnamException("Площадка не найдена");
        }
        if (Utils.isData(ssidParams.getWlaninterface())) {
            // With WPA2-PSK, a 7-character key is rejected, and a null key also counts as too
            // short.
            if (ssidParams.isWpa2psk() && (ssidParams.getPskkey() == null || ssidParams.getPskkey().length() < 8)) {
                throw new WnamException("Длина пароля сети - не менее 8 символов");
            }
            AccessServer as = accessServerManager.find(site.getAccess_server());
            if ((Utils.isData(ssidParams.getSsid()) || !Utils.isData(ssidParams.getWlaninterface()))) {
                return mikrotikService.setSsidData(as, ssidParams);
            }
            site.setSsidParams(ssidParams);
            manager.update(site);
            return "OK";
        } else {
            return "Сначала установите имя wlan интерфейса";
        }
    }

    // Returns all categories in one AjaxData, unpaged.
    @RequestMapping(method = RequestMethod.GET, value = "/categories/page")
    public @ResponseBody AjaxData<SiteCategory> getCategories() {
        return new AjaxData<>(siteCategoryManager.findAll());
    }

    // Deleting an unknown id does nothing; a DependException from remove is passed to the caller.
    @RequestMapping(method = RequestMethod.DELETE, value = "/categories")
    public @ResponseBody void deleteCategory(@RequestParam String id) throws DependException {
        SiteCategory siteCategory = siteCategoryManager.find(id);
        if (siteCategory != null) {
            siteCategoryManager.remove(siteCategory);
        }
    }

    // Blank or whitespace-only names are ignored, and an existing category with the same name is
    // not duplicated; the lookup and the stored name use the untrimmed input.
    @RequestMapping(method = RequestMethod.POST, value = "/categories")
    public @ResponseBody void addCategory(@RequestParam String category) {
        if (category == null || category.trim().isEmpty()) {
            return;
        }
        SiteCategory siteCategory = siteCategoryManager.findByCategory(category);
        if (siteCategory == null) {
            siteCategoryManager.create(new SiteCategory(category));
        }
    }

    // Closes sessions on the site's access server through the closer chosen by server type and
    // returns the count as a string. An unknown site, or one with no access server, returns "0"; a
    // site whose server record is missing throws.
    @RequestMapping(method = RequestMethod.POST, value = "/flush")
    public @ResponseBody String flush(@RequestParam("siteId") String id) throws Exception {
        int j = 0;
        Site site = manager.find(id);
        if (site != null && site.getAccess_server() != null) {
            AccessServer server = accessServerManager.find(site.getAccess_server());
            if (server == null) {
                throw new Exception("Сервер не найден");
            }
            j = vendorService.getSessionCloseable(server.getType()).flushSessions(server);
        }
        return "" + j;
    }

    // View name used by the GET root; subclasses may override it.
    protected String getPageName() {
        return "sites";
    }

    // Read-only JSON view of a Site for tables: exposes a subset of the site's getters plus the
    // request language for the type label, a selected flag and the last-used value. The
    // two-argument form always sets selected to false; the parent form sets it when the site's
    // parent equals the given parent's id.
    public static class SiteWrapper {

        private final String lang;
        private final Site site;
        private final boolean selected;
        /**
         * -1 when the site has no last-used entry.
         */
        private final int lastUsedMin;

        SiteWrapper(String lang, Site s, int lastUsed) {
            this(lang, s, false, lastUsed);
        }

        SiteWrapper(String lang, Site s, Site parent, int lastUsed) {
            // Calls equals on parent.getId(), so a child with a null parent is simply not
            // selected.
            this(lang, s, parent.getId().equals(s.getParent()), lastUsed);
        }

        SiteWrapper(String lang, Site site, boolean selected, int lastUsed) {
            this.lang = lang;
            this.site = site;
            this.lastUsedMin = lastUsed;
            this.selected = selected;
        }

        public String getId() {
            return site.getId();
        }

        public String getAddress() {
            return site.getAddress();
        }

        public Site.Type getType() {
            return site.getType();
        }

        public String getParent() {
            return site.getParent();
        }

        public String getParentV() {
            return site.getParentV();
        }

        public int getLastUsedMin() {
            return lastUsedMin;
        }

        public boolean isEnabled() {
            return site.isEnabled();
        }

        public boolean isRequest_em() {
            return site.isRequest_em();
        }

        public int getSmsSiteBatchLimitLeft() {
            return site.getSmsSiteBatchLimitLeft();
        }

        public LimitParams getLimitParams() {
            return site.getLimitParams();
        }

        public String getAp_mac() {
            return site.getAp_mac();
        }

        public String getAp_name() {
            return site.getAp_name();
        }

        public boolean isSmsSiteBatchLimitNotified80Percent() {
            return site.isSmsSiteBatchLimitNotified80Percent();
        }

        public boolean isSmsSiteBatchLimitNotified100Percent() {
            return site.isSmsSiteBatchLimitNotified100Percent();
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Builds the label key from the type name, for example sites.site_type_ZONE, and resolves
         * it in the request language; getType must not be null.
         */
        public String getTypeV() {
            return Messages.getString("sites.site_type_" + getType().name(), lang);
        }

        public String getContactName() {
            return site.getContactName();
        }

        public String getAssigned_subnet() {
            return site.getAssigned_subnet();
        }

        public SsidParams getSsidParams() {
            return site.getSsidParams();
        }

        public String getBclient() {
            return site.getBclient();
        }
    }

}
