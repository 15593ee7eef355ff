/*
 * Serves four advertising report pages under /wnam: history over time, per site, per campaign and
 * per advertiser. Each page has a GET handler that builds an empty form with a 12-hour preset.
 * Each also has a POST handler that resolves the period, works out through getAdvertisers which
 * advertiser and campaign ids the user may see, queries AdvHistoryManager and wraps the rows for
 * the view. Admins pass a null advertiser filter to the history queries, while other users are
 * limited to their visible advertisers. A WnamException is caught and shown as an error, and the
 * form data is re-added either way.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.AdvHistoryItem;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.AdvHistoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.reports.AdvHistoryWrapper;
import com.pelvora.wnam.reports.AdvTimeReport;
import com.pelvora.wnam.services.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/wnam")
public class AdvReportsController extends BaseReportController {

    @Autowired
    private SiteManager siteManager;
    @Autowired
    private AdvCompanyManager companyManager;
    @Autowired
    private AdvHistoryManager advHistoryManager;
    @Autowired
    protected WebInterfaceUserManager userManager;


    @RequestMapping(method = RequestMethod.GET, value = "/advrep_time")
    public String get(ModelMap model) {
        AdvTimeReport report = new AdvTimeReport();
        // 12 is at most 24, so the range is hour-aligned. At 10:30 it runs from 23:00 the previous
        // day to 10:59:59.999, covering twelve whole hours.
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        model.addAttribute("advcompany", companyManager.findAll(getAdvertisers()));
        return getPageName();
    }

    @RequestMapping(method = RequestMethod.POST, value = "/advrep_time")
    public String timeReportData(ModelMap model, @ModelAttribute AdvTimeReport report) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        try {

            setReportPeriod(report);

            Collection<String> advertisers = getAdvertisers();
            Collection<AdvCompany> companies = companyManager.findAll(advertisers);

            Collection<String> companyIds;

            // With no campaign chosen, the query covers every campaign owned by the visible
            // advertisers. Otherwise it covers only the submitted id.
            if (StringUtils.isEmpty(report.getAdvCompany())) {
                companyIds = companies.stream().map(AdvCompany::getId).collect(Collectors.toSet());
            } else {
                companyIds = Collections.singletonList(report.getAdvCompany());
            }

            List<AdvHistoryWrapper> list = new ArrayList<>();
            // The submitted interval is multiplied by 60 before it is passed as the last argument,
            // so 5 becomes 300.
            for (AdvHistoryItem item : advHistoryManager.getHistory(user.isAdmin() ? null : advertisers, companyIds, report.getSite(),
                    report.getStartDate(), report.getEndDate(), 60 * report.getInterval())) {
                list.add(new AdvHistoryWrapper(item));
            }

            model.addAttribute("data", list);
            // The campaign list is re-added only on success. The report, sites and client below
            // are added on both paths.
            model.addAttribute("advcompany", companies);
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return getPageName();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/advrep_site")
    public String siteReport(ModelMap model) {
        AdvTimeReport report = new AdvTimeReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("advcompany", companyManager.findAll(getAdvertisers()));
        model.addAttribute("bclient", getActiveClient());
        return "advrep_site";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/advrep_site")
    public String siteReportData(ModelMap model, @ModelAttribute AdvTimeReport report) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        try {

            setReportPeriod(report);

            Collection<String> advertisers = getAdvertisers();
            Collection<AdvCompany> companies = companyManager.findAll(advertisers);

            Collection<String> companyIds;

            if (StringUtils.isEmpty(report.getAdvCompany())) {
                companyIds = companies.stream().map(AdvCompany::getId).collect(Collectors.toSet());
            } else {
                companyIds = Collections.singletonList(report.getAdvCompany());
            }

            List<AdvHistoryWrapper> list = new ArrayList<>();
            // This query takes no site filter and no interval. Each row is paired with the Site
            // found by its siteId, which means one site lookup per row.
            for (AdvHistoryItem item : advHistoryManager.getSitesHistory(user.isAdmin() ? null : advertisers, companyIds, report.getStartDate(), report.getEndDate())) {
                list.add(new AdvHistoryWrapper(item, siteManager.find(item.getSiteId())));
            }

            model.addAttribute("data", list);
            model.addAttribute("advcompany", companies);
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "advrep_site";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/advrep_company")
    public String companyReport(ModelMap model) {
        AdvTimeReport report = new AdvTimeReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "advrep_company";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/advrep_company")
    public String companyReportData(ModelMap model, @ModelAttribute AdvTimeReport report) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        try {

            setReportPeriod(report);

            Collection<Site> sites = getSites();

            List<String> siteIds = new ArrayList<>();
            // Either the one chosen site, or every site visible to the user under the active
            // client.
            if (!StringUtils.isEmpty(report.getSite())) {
                siteIds.add(report.getSite());
            } else {
                for (Site site : sites) {
                    siteIds.add(site.getId());
                }
            }

            Collection<String> advertisers = getAdvertisers();
            Collection<AdvCompany> companies = companyManager.findAll(advertisers);

            Collection<String> companyIds;

            // This page has no campaign selector, so every campaign of the visible advertisers is
            // included.
            companyIds = companies.stream().map(AdvCompany::getId).collect(Collectors.toSet());

            List<AdvHistoryWrapper> list = new ArrayList<>();
            for (AdvHistoryItem item : advHistoryManager.getCompanyHistory(user.isAdmin() ? null : advertisers, companyIds, siteIds, report.getStartDate(), report.getEndDate())) {
                // Each row is paired with its campaign, looked up by companyId, one lookup per
                // row.
                list.add(new AdvHistoryWrapper(item, companyManager.find(item.getCompanyId())));
            }

            model.addAttribute("data", list);
            model.addAttribute("sites", sites);
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "advrep_company";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/advrep_adv")
    public String advertiserReport(ModelMap model) {
        AdvTimeReport report = new AdvTimeReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("advertisers", getAdvertisers());
        model.addAttribute("bclient", getActiveClient());
        return "advrep_adv";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/advrep_adv")
    public String advertiserReportData(ModelMap model, @ModelAttribute AdvTimeReport report) throws WnamException {
        WebInterfaceUser user = getWebInterfaceUser();
        try {

            setReportPeriod(report);

            Collection<String> advertisers = getAdvertisers();

            Collection<Site> sites = getSites();

            // All visible sites are always included. This page filters only by advertiser.
            List<String> siteIds = new ArrayList<>();
            for (Site site : sites) {
                siteIds.add(site.getId());
            }

            List<String> advIds = new ArrayList<>();
            // A non-empty submitted advertiser narrows the query to that id. Otherwise all visible
            // advertisers are used.
            if ((report.getAdvertiser() != null) && !report.getAdvertiser().isEmpty()) {
                advIds.add(report.getAdvertiser());
            } else {
                advIds.addAll(advertisers);
            }

            Collection<AdvCompany> companies = companyManager.findAll(advertisers);
            Collection<String> companyIds = companies.stream().map(AdvCompany::getId).collect(Collectors.toSet());

            // The map is keyed by advertiser id, so each advertiser gets one row and the output
            // comes out sorted by id.
            Map<String, AdvertiserItem> map = new TreeMap<>();
            for (AdvHistoryItem item : advHistoryManager.getCompanyHistory(user.isAdmin() ? null : advIds, companyIds, siteIds, report.getStartDate(), report.getEndDate())) {
                AdvCompany company = companyManager.find(item.getCompanyId());
                // Rows whose campaign no longer exists, or whose owner is not in the visible list,
                // are dropped. For example, two rows from campaigns of the same advertiser with 3
                // and 4 clicks merge into one item with 7 clicks.
                if ((company != null) && advertisers.contains(company.getAdvertiser())) {
                    AdvertiserItem advertiserItem = map.get(company.getAdvertiser());
                    if (advertiserItem == null) {
                        advertiserItem = new AdvertiserItem(company.getAdvertiser());
                        map.put(company.getAdvertiser(), advertiserItem);
                    }
                    advertiserItem.incClickCount(item.getClickCount());
                    advertiserItem.incDisplayCount(item.getDisplayCount());
                }
            }

            List<AdvertiserItem> list = new ArrayList<>(map.values());
            model.addAttribute("data", list);
            model.addAttribute("advertisers", advertisers);
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "advrep_adv";
    }

    /**
     * This is the view name used by both time-report handlers. It is protected so that a subclass
     * can reuse those handlers with another view.
     */
    protected String getPageName() {
        return "advrep_time";
    }

    /**
     * Returns the advertiser ids the current user may report on. Site owners and advertisers get
     * only themselves. An agent gets itself plus every user found by findByAgent for it. An admin
     * gets every user who is an agent, advertiser or admin, plus site owners that manage
     * campaigns. Any other role, or no principal, yields an empty list.
     */
    protected Collection<String> getAdvertisers() {
        WebInterfaceUser user = SecurityUtils.principal();
        if (user != null) {
            if ((user.getRole() == WebInterfaceUser.Role.SITEOWNER) ||
                    user.getRole() == WebInterfaceUser.Role.ADVERTISER) {
                return Collections.singletonList(user.getId());
            } else if (user.getRole() == WebInterfaceUser.Role.ADVAGENT) {
                List<WebInterfaceUser> users = userManager.findByAgent(user.getId());
                Set<String> advertisers = new HashSet<>();
                advertisers.add(user.getId());
                for (WebInterfaceUser u : users) {
                    advertisers.add(u.getId());
                }
                return advertisers;
            } else if (user.getRole() == WebInterfaceUser.Role.ADMIN) {
                Set<String> advertisers = new HashSet<>();
                for (WebInterfaceUser u : userManager.findAll()) {
                    if (((u.getRole() == WebInterfaceUser.Role.SITEOWNER) && u.isManageAdvCompany()) ||
                            (u.getRole() == WebInterfaceUser.Role.ADVAGENT) ||
                            (u.getRole() == WebInterfaceUser.Role.ADVERTISER) ||
                            (u.getRole() == WebInterfaceUser.Role.ADMIN)) {
                        advertisers.add(u.getId());
                    }
                }
                return advertisers;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Running totals of displays and clicks for one advertiser, built up by advertiserReportData.
     * The counters start at zero and only grow through the package-private inc methods.
     */
    public static class AdvertiserItem {
        private final String advertiser;
        private int displayCount;
        private int clickCount;

        AdvertiserItem(String advertiser) {
            this.advertiser = advertiser;
        }

        public String getAdvertiser() {
            return advertiser;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        void incDisplayCount(int c) {
            this.displayCount += c;
        }

        public int getClickCount() {
            return clickCount;
        }

        void incClickCount(int c) {
            this.clickCount += c;
        }
    }
}
