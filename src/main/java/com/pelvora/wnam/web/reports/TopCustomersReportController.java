/*
 * Builds a ranked list of customers by traffic over a period, optionally for one site, and lets an
 * operator set a block status on selected customers. The GET handler prefills a TopReport. The
 * POST handler resolves the period, narrows the site list, asks SessionReportManager for the top
 * entries and masks MAC and phone when the user is set to hide them. A separate /block endpoint
 * writes one ProfileStatus to every listed customer that exists, through CustomerManager.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.CustomerWrapper;
import com.pelvora.wnam.reports.PeriodReport;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Топ абонентов за период по выбранному критерию, с фильтром по площадке
 * и блокировкой трафика выбранных абонентов.
 */

@Controller
@RequestMapping(value = {"/wnam/rep_top_customers", "/lk/rep_top_customers"})
public class TopCustomersReportController extends BaseReportController {

    @Autowired
    private SessionReportManager sessionManager;

    @Autowired
    private CustomerManager customerManager;

    @RequestMapping(method = RequestMethod.GET)
    public String topReport(ModelMap model) {
        TopReport report = new TopReport();
        // The default period is 31 * 24 = 744; sorting starts on "received" and count keeps its
        // field default of 10.
        report.setPeriod(31 * 24);
        report.setSort("received");
        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_top_customers";
    }

    @RequestMapping(method = RequestMethod.POST)
    public String topReport(ModelMap model, @ModelAttribute TopReport report) throws Exception {
        try {
            WebInterfaceUser principal = getWebInterfaceUser();
            // Uses the two-argument overload; a WnamException from it is reported under "error"
            // like a query failure.
            setReportPeriod(report, false);
            Collection<String> filtered_sites = sitesByUser();
            String site_id = report.getSite();
            // A specific site replaces the list only when the user has no site restriction (null)
            // or the site is among the allowed ones. Example: allowed [A, B] with site A gives
            // [A]; site C keeps [A, B]; site "0" or null keeps the original list, which may stay
            // null.
            if (site_id != null && !site_id.equals("0") && (filtered_sites == null || filtered_sites.contains(site_id))) {
                filtered_sites = new LinkedList<String>();
                filtered_sites.add(site_id);
            }
            Collection<CustomerWrapper> customers = sessionManager.getTopTraffic(report.getStartDate(), report.getEndDate(), report.getCount(), report.getSort(), filtered_sites);
            if (principal.isHideMacTel()) {
                // Masking is applied to the returned customers before they reach the model, so the
                // view never receives the unmasked values for this user.
                customers.forEach(c -> c.getCustomer().hideMacAndPhone());
            }
            model.addAttribute("users", customers);
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_top_customers";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/block")
    @ResponseBody
    public void block(@RequestParam String block, @RequestParam(required = false) List<String> customers) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        if (!"".equals(block) && customers != null && !customers.isEmpty()) {
            int j = Utils.parseInt(block);
            ProfileStatus ps = new ProfileStatus();
            if (j == 0) {
                // A value of 0 writes until 0 with an empty who.
                ps.setUntil(0L);
                ps.setWho("");
            } else if (j == -1) {
                // A value of -1 writes until -1 and records the login together with the formatted
                // current time.
                ps.setUntil(-1L);
                ps.setWho(principal.getLogin() + ", " + DateUtils.dtf(System.currentTimeMillis()));
            } else {
                // Any other value adds that many hours in milliseconds, e.g. 3 gives now + 3 *
                // 3600000 = now + 10800000.
                ps.setUntil(System.currentTimeMillis() + 3600000L * j);
                ps.setWho(principal.getLogin());
            }
            // The same ProfileStatus instance is set on every customer; ids that find returns null
            // for are skipped silently.
            for (String c : customers) {
                Customer customer = customerManager.find(c);
                if (customer != null) {
                    customer.setBlock(ps);
                    customerManager.update(customer);
                }
            }
        }
    }


    // Form object for the top report; besides the period fields it binds the row count, sort key
    // and site id, which the POST handler reads.
    public static class TopReport extends PeriodReport {
        private int count = 10;
        private String sort;
        private String site;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getSort() {
            return sort;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

    }
}
