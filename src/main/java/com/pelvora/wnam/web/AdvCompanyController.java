/*
 * Serves the advertising-campaign page and its JSON endpoints under both the /wnam and /lk
 * prefixes, and lists, creates, updates and deletes AdvCompany records through AdvCompanyManager.
 * Every handler first resolves the caller through the overridden getWebInterfaceUser. That method
 * refuses anonymous callers, and it refuses site owners, advertisers and client managers who lack
 * the edit flag. Writes then pass checkEditRight against the target record. Listing narrows
 * results to the advertiser ids from getAdvertisers unless the caller is an admin who named no
 * advertiser. getAdvertisers reads the principal itself, so its answer depends on role: eligible
 * users for admins, clients plus self for agents, and the caller alone for the three self-service
 * roles.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AdvBlock;
import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.AgeTarget;
import com.pelvora.wnam.documents.DeviceSystem;
import com.pelvora.wnam.documents.DeviceType;
import com.pelvora.wnam.documents.Period;
import com.pelvora.wnam.documents.PhoneProvider;
import com.pelvora.wnam.documents.SiteCategory;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdvBlockManager;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.SiteCategoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for AdvCompany web interface
 */
@Controller
@RequestMapping({"/wnam/adv_company", "/lk/adv_company"})
public class AdvCompanyController extends BaseController {
    // Source of user lists for getAdvertisers: by role for admins and by agent id for agents.
    @Autowired
    private WebInterfaceUserManager userManager;

    @Autowired
    private SiteManager siteManager;

    @Autowired
    private AdvCompanyManager manager;

    @Autowired
    private SiteCategoryManager siteCategoryManager;

    @Autowired
    private AdvBlockManager advBlockManager;

    // Used here only to put the brand value into the page model.
    @Autowired
    private LicenseManager licenseManager;

    /**
     * Open page for adv company
     */
    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap modelMap, @RequestParam(required = false) String advertiser) throws WnamException {
        // Called for its access check. It throws ACCESS_DENIED for anonymous callers and for
        // restricted roles without the edit flag, so the page is not rendered for them.
        WebInterfaceUser user = getWebInterfaceUser();
        modelMap.addAttribute("ages", AgeTarget.values());
        modelMap.addAttribute("deviceTypes", DeviceType.values());
        modelMap.addAttribute("deviceSystems", DeviceSystem.values());
        modelMap.addAttribute("providers", PhoneProvider.values());
        modelMap.addAttribute("advertiser", advertiser);
        // The dropdown holds the same ids that getDocuments uses for filtering, so a non-admin is
        // offered only advertisers that /page will accept.
        modelMap.addAttribute("advertisers", getAdvertisers());
        modelMap.addAttribute("brand", licenseManager.getBrand());
        return "adv_company";
    }

    /**
     * Get documents list
     */
    @RequestMapping(method = RequestMethod.GET, value = "/page")
    @ResponseBody
    public AjaxData<AdvCompany> getDocuments(@RequestParam(value = "type") int type, @RequestParam(required = false) String advertiser) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        // A null collection means no filter, and only an admin who names no advertiser keeps it
        // null.
        Collection<String> advertisers = null;
        if (!StringUtils.isEmpty(advertiser)) {
            // A named advertiser must be among the caller's own advertiser ids unless the caller
            // is an admin. For example, an agent asking for a user outside its client list is
            // refused.
            if (user.getRole() != WebInterfaceUser.Role.ADMIN && !getAdvertisers().contains(advertiser))
                throw new WnamException(WnamException.ACCESS_DENIED);
            advertisers = Collections.singletonList(advertiser);
        } else {
            if (user.getRole() != WebInterfaceUser.Role.ADMIN) {
                advertisers = getAdvertisers();
            }
        }

        if (advertisers == null) {
            // type selects the tab: 1 is inactive, 2 is completed, and any other value, including
            // 0 or a negative number, falls through to running campaigns.
            switch (type) {
                case 1:
                    return new AjaxData<>(manager.findByInactiveStatus());
                case 2:
                    return new AjaxData<>(manager.findByStatus(AdvCompany.AdvCompanyStatus.COMPLETED));
                default:
                    return new AjaxData<>(manager.findByStatus(AdvCompany.AdvCompanyStatus.RUNNING));
            }
        } else {
            // Uses the same tab mapping, but the manager queries are restricted to the given
            // advertiser ids.
            switch (type) {
                case 1:
                    return new AjaxData<>(manager.findInactive(advertisers));
                case 2:
                    return new AjaxData<>(manager.findCompleted(advertisers));
                default:
                    return new AjaxData<>(manager.findActive(advertisers));
            }
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "/create")
    @ResponseBody
    public void create(AdvCompany company, String startDate, String finishDate) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        // Checked before the advertiser is overwritten below, so the posted advertiser id itself
        // must pass the ownership rule.
        checkEditRight(user, company);
        // Clears any posted id so the bound form cannot carry an existing record's id into create.
        company.setId(null);
        company.setCreateTime(System.currentTimeMillis());
        company.setChangeTime(company.getCreateTime());
        // A missing or empty date becomes null. A non-empty string that does not match the shared
        // date-time format throws ParseException out of the handler.
        company.setStartTime(startDate != null && !startDate.isEmpty() ? DateUtils.getDateTimeFormat().parse(startDate) : null);
        company.setFinishTime(finishDate != null && !finishDate.isEmpty() ? DateUtils.getDateTimeFormat().parse(finishDate) : null);
        // These self-service roles always own what they create, while admins and agents keep the
        // posted advertiser, which was already checked above.
        if (user.getRole() == WebInterfaceUser.Role.SITEOWNER ||
                user.getRole() == WebInterfaceUser.Role.ADVERTISER ||
                user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER)
            company.setAdvertiser(user.getId());
        manager.create(company);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/update")
    @ResponseBody
    public void update(AdvCompany company, String startDate, String finishDate, String[] scheduleStart, String[] scheduleEnd) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        // The stored record is edited in place, so any field not copied below keeps its stored
        // value instead of the bound form's default.
        AdvCompany oldCompany = manager.find(company.getId());
        if (oldCompany == null)
            throw new Exception("Рекламная компания не найдена");

        // Rights are checked against the stored owner. The posted advertiser is checked
        // separately, in the next block, and only when it is about to be applied.
        checkEditRight(user, oldCompany);

        // админ и рекл. агент могут переносить указанного рекламода из одной категории в другую
        if ((user.getRole() == WebInterfaceUser.Role.ADMIN || user.getRole() == WebInterfaceUser.Role.ADVAGENT) && company.getAdvertiser() != null) {
            // The new owner must also pass the rule, so an agent can move a campaign only among
            // its own clients and itself.
            checkEditRight(user, company);
            oldCompany.setAdvertiser(company.getAdvertiser());
        }

        oldCompany.setName(company.getName());
        oldCompany.setChangeTime(System.currentTimeMillis());
        oldCompany.setRunTime(company.getRunTime());
        oldCompany.setPriority(company.getPriority());
        oldCompany.setBlockId(company.getBlockId());

        // Parsed the same way as in create: a blank string clears the stored date.
        oldCompany.setStartTime(startDate != null && !startDate.isEmpty() ? DateUtils.getDateTimeFormat().parse(startDate) : null);
        oldCompany.setFinishTime(finishDate != null && !finishDate.isEmpty() ? DateUtils.getDateTimeFormat().parse(finishDate) : null);
        oldCompany.setMaxRunCount(company.getMaxRunCount());
        oldCompany.setOnRedirect(company.isOnRedirect());
        oldCompany.setAllowedAreas(company.getAllowedAreas());
        oldCompany.setCategories(company.getCategories());

        oldCompany.setCardsPro(company.isCardsPro());
        oldCompany.setCardsProGuid(company.getCardsProGuid());

        oldCompany.setStartHour(company.getStartHour());
        oldCompany.setEndHour(company.getEndHour());
        oldCompany.setAllDay(company.isAllDay());

        // The stored collection is emptied and refilled in place instead of being replaced through
        // a setter.
        oldCompany.getDaysOfWeek().clear();
        oldCompany.getDaysOfWeek().addAll(company.getDaysOfWeek());

        oldCompany.getChainPlace().clear();
        oldCompany.getChainPlace().addAll(company.getChainPlace());

        oldCompany.setMaleTarget(company.isMaleTarget());
        oldCompany.setFemaleTarget(company.isFemaleTarget());
        oldCompany.setAges(company.getAges());

        oldCompany.setDeviceTypes(company.getDeviceTypes());
        oldCompany.setDeviceSystems(company.getDeviceSystems());
        oldCompany.setProviders(company.getProviders());

        oldCompany.setHomeRegion(company.getHomeRegion());

        // статус компании меняет только пользователь с правом управления компаниями
        if (isManageAdvCompany(user))
            oldCompany.setStatus(company.getStatus());

        oldCompany.setHomeCity(company.getHomeCity());

        oldCompany.setSocTargetFB(company.isSocTargetFB());
        oldCompany.setSocTargetOK(company.isSocTargetOK());
        oldCompany.setSocTargetVK(company.isSocTargetVK());
        oldCompany.setSocTargetIN(company.isSocTargetIN());

        oldCompany.setAlreadySeenTargetYes(company.isAlreadySeenTargetYes());
        oldCompany.setAlreadySeenTargetNo(company.isAlreadySeenTargetNo());
        oldCompany.setAlreadySeenTargetClicked(company.isAlreadySeenTargetClicked());

        oldCompany.setConnectTargetFirst(company.isConnectTargetFirst());
        oldCompany.setConnectTargetOther(company.isConnectTargetOther());

        oldCompany.setOldAreas(company.getOldAreas());
        oldCompany.setOldBlocks(company.getOldBlocks());

        oldCompany.setPaidTargetNever(company.isPaidTargetNever());
        oldCompany.setPaidTargetNow(company.isPaidTargetNow());
        oldCompany.setPaidTargetExpired(company.isPaidTargetExpired());

        oldCompany.setUrlInterested(company.getUrlInterested());
        oldCompany.setUrlNotInterested(company.getUrlNotInterested());

        oldCompany.setCountAsPresented(company.isCountAsPresented());

        // Only admins change the scale coefficient, and a value posted by anyone else is ignored.
        if (user.getRole() == WebInterfaceUser.Role.ADMIN) {
            oldCompany.setScaleCoeff(company.getScaleCoeff());
        }
        // A missing scheduleStart array leaves the stored schedule untouched, while an empty array
        // replaces it with an empty list.
        if (scheduleStart != null) {
            List<Period> periods = new ArrayList<>();
            for (int i = 0; i < scheduleStart.length; ++i) {

                Period p = new Period();
                // A blank start or end becomes 0 and a filled one becomes epoch milliseconds.
                // scheduleEnd is read at the same index, so the two arrays are paired by position.
                p.setStartTime(!StringUtils.isEmpty(scheduleStart[i]) ? DateUtils.getDateTimeFormat().parse(scheduleStart[i]).getTime() : 0);
                p.setEndTime(!StringUtils.isEmpty(scheduleEnd[i]) ? DateUtils.getDateTimeFormat().parse(scheduleEnd[i]).getTime() : 0);
                periods.add(p);
            }
            oldCompany.setSchedule(periods);
        }
        manager.update(oldCompany);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    @ResponseBody
    public void delete(@PathVariable String id) throws Exception {
        WebInterfaceUser user = getWebInterfaceUser();
        AdvCompany obj = manager.find(id);

        // An unknown id is a silent no-op rather than an error.
        if (obj != null) {
            checkEditRight(user, obj);
            manager.remove(obj);
        }
    }


    @RequestMapping(method = RequestMethod.GET, value = "/sites")
    @ResponseBody
    public AjaxData<Site> getSites() throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        if (user != null) {
            List<Site> sites = siteManager.findByUser(user);
            // Sorted by Site's natural ordering before being wrapped.
            Collections.sort(sites);
            return new AjaxData<>(sites);
        }

        return null;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/block/{blockId}")
    @ResponseBody
    public String getBlock(@PathVariable String blockId) {
        // Returns only the block name, or null when no block has that id.
        AdvBlock advBlock = advBlockManager.find(blockId);
        return (advBlock != null) ? advBlock.getName() : null;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/categories/page")
    @ResponseBody
    public AjaxData<SiteCategory> getCategories() {
        // Returns every category, without filtering by user.
        return new AjaxData<>(siteCategoryManager.findAll());
    }

    // Overrides the base lookup to add the campaign-edit gate. The three self-service roles pass
    // only with isEditAdvCompany set, any other role passes as it is, and a missing principal is
    // refused.
    @Override
    protected WebInterfaceUser getWebInterfaceUser() throws WnamException {
        WebInterfaceUser principal = SecurityUtils.principal();
        if (principal != null) {
            // если у SiteOwner в настройках аккаунта стоит флажок "Создание и ред-е рекл. компаний"
            if (principal.getRole() == WebInterfaceUser.Role.SITEOWNER || principal.getRole() == WebInterfaceUser.Role.ADVERTISER
                    || principal.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
                if (principal.isEditAdvCompany()) {
                    return principal;
                } else {
                    throw new WnamException(WnamException.ACCESS_DENIED);
                }
            } else {
                return principal;
            }
        } else {
            throw new WnamException(WnamException.ACCESS_DENIED);
        }
    }

    // Admins pass at once. Agents may touch a campaign only if its advertiser is empty or among
    // getAdvertisers; other roles only if it is empty or their own id. The self-service roles also
    // need the edit flag. For example, an agent with clients a and b editing a campaign owned by c
    // is refused.
    private void checkEditRight(WebInterfaceUser user, AdvCompany company) throws WnamException {
        // если пользователь = суперадмин, значит он может все
        if (user.getRole() == WebInterfaceUser.Role.ADMIN) return;

        // рекламодатель, правообладатель или клиент-менеджер без права ред-я рекл. компаний не может сохранять
        if (user.getRole() == WebInterfaceUser.Role.ADVERTISER || user.getRole() == WebInterfaceUser.Role.SITEOWNER || user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
            if (!user.isEditAdvCompany()) throw new WnamException(WnamException.ACCESS_DENIED);
        }
        // A campaign with an empty or null advertiser skips both ownership branches, so it passes
        // for every role that got this far.
        if (user.getRole() == WebInterfaceUser.Role.ADVAGENT && company.getAdvertiser() != null && !company.getAdvertiser().isEmpty()) {
            Collection<String> ids = getAdvertisers();
            boolean isFound = false;
            for (String id : ids) {
                if (id.equals(company.getAdvertiser())) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) throw new WnamException(WnamException.ACCESS_DENIED);
        } else if (company.getAdvertiser() != null && !company.getAdvertiser().isEmpty()) {
            if (!user.getId().equals(company.getAdvertiser()))
                throw new WnamException(WnamException.ACCESS_DENIED);
        }
    }

    // Admins and agents manage status by role alone, and any other user needs the manage flag.
    private boolean isManageAdvCompany(WebInterfaceUser user) {
        return (user.getRole() == WebInterfaceUser.Role.ADMIN || user.getRole() == WebInterfaceUser.Role.ADVAGENT || user.isManageAdvCompany());
    }

    // Reads the principal directly instead of taking a user. It returns an empty list when nobody
    // is logged in or the role matches none of the branches below.
    protected Collection<String> getAdvertisers() {
        WebInterfaceUser user = SecurityUtils.principal();

        if (user == null)
            return Collections.emptyList();

        if (user.getRole() == WebInterfaceUser.Role.ADMIN) {
            Set<String> advertisers = new HashSet<>();
            // Agents and advertisers are always included, whatever their flags, so an admin's set
            // can contain more ids than any single agent's.
            Collection<WebInterfaceUser> users = userManager.findByRoles(Arrays.asList(new String[]{WebInterfaceUser.Role.ADVAGENT.name(),
                    WebInterfaceUser.Role.ADVERTISER.name(), WebInterfaceUser.Role.SITEOWNER.name(), WebInterfaceUser.Role.CLIENTMANAGER.name()}));
            for (WebInterfaceUser user1 : users) {
                // если пользователь имеет роль СВ или клиент-менеджер и ему запретили ред-е рекл.компаний, то не добавляем его в список
                if ((user1.getRole() == WebInterfaceUser.Role.SITEOWNER || user1.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) && !user1.isEditAdvCompany())
                    continue;
                advertisers.add(user1.getId());
            }
            return advertisers;
        } else if (user.getRole() == WebInterfaceUser.Role.ADVAGENT) {
            // An agent's set holds its clients plus its own id, so campaigns it owns directly also
            // count. The HashSet drops duplicates.
            List<WebInterfaceUser> users = userManager.findByAgent(user.getId());
            Set<String> advertisers = new HashSet<>();
            for (WebInterfaceUser user1 : users) {
                advertisers.add(user1.getId());
            }
            advertisers.add(user.getId());
            return advertisers;
        } else if (user.getRole() == WebInterfaceUser.Role.ADVERTISER || user.getRole() == WebInterfaceUser.Role.SITEOWNER || user.getRole() == WebInterfaceUser.Role.CLIENTMANAGER) {
            return Collections.singletonList(user.getId());
        }

        return Collections.emptyList();
    }

}
