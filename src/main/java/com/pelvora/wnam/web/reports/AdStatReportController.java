/*
 * Serves the ad statistics report at /wnam/rep_adstat. The GET handler shows the form with a
 * preset period and grouping by site. The POST handler turns the submitted period into dates
 * through setReportPeriod, rejects a site outside the user's allowed set, and puts the rows from
 * AdStatManager.getStat into the model. Both handlers add the same site list, active client and ad
 * units sorted by number, so the view can rebuild its selectors after either a result or an error.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AdStatManager;
import com.pelvora.wnam.manager.AdUnitManager;
import com.pelvora.wnam.reports.AdStatReport;

import java.text.ParseException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/wnam")
public class AdStatReportController extends BaseReportController {

    @Autowired
    private AdStatManager adStatManager;
    @Autowired
    private AdUnitManager adUnitManager;

    @RequestMapping(method = RequestMethod.GET, value = "/rep_adstat")
    public String adStatReport(ModelMap model) {
        AdStatReport report = new AdStatReport();
        // 744 hours is above 24, so setReportPeriod treats it as day-aligned: the range starts at
        // midnight of the day 743 hours back and ends at the end of today.
        report.setPeriod(744);
        report.setExpand_by("site");
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        model.addAttribute("adunit", adUnitManager.findAll(Sort.by(Sort.Direction.ASC, "number")));
        return "rep_adstat";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_adstat")
    public String adStatReportP(ModelMap model, @ModelAttribute AdStatReport report) throws ParseException {
        try {
            setReportPeriod(report);

            Site site = siteManager.find(report.getSite());
            if (site != null) {
                // A null result means the user has no site restriction and the check is skipped. A
                // site id that finds no site also skips it, and getStat then receives a null site.
                Collection<String> allowedSites = sitesByUser();
                if (allowedSites != null && !allowedSites.contains(site.getId())) {
                    throw new WnamException(WnamException.ACCESS_DENIED);
                }
            }

            model.addAttribute("data", adStatManager.getStat(report.getStartDate(), report.getEndDate(), site, report.getAdunit(), report.getExpand_by()));
            model.addAttribute("report", report);

        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        // Added after the try block so the selectors are filled on the error path as well.
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        model.addAttribute("adunit", adUnitManager.findAll(Sort.by(Sort.Direction.ASC, "number")));
        return "rep_adstat";
    }


}
