/*
 * Serves the social-network report pages under both the /wnam and /lk prefixes: authorization
 * counts, authorization profiles, profiles and reposts, plus a CSV download of customer profiles.
 * Each report is a pair of handlers. The GET handler builds a blank TrafficReport with period 12
 * and renders the form. The POST handler lets setReportPeriod derive start and end dates from the
 * bound form, asks SessionReportManager for data limited to the chosen site and to sitesByUser(),
 * and renders the same view again. The site list is added to the model on every render so the form
 * can be redrawn.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.CustomerProfileInfo;
import com.pelvora.wnam.reports.TrafficReport;

import java.text.ParseException;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = {"/wnam", "/lk"})
public class SocnetReportController extends BaseReportController {

    // Source of all report data in this controller; every query receives both the selected site
    // and the current user's site list from sitesByUser().
    @Autowired
    private SessionReportManager sessionManager;

    // Returns the empty form with period 12 preset; no report data is fetched until the form is
    // posted.
    @RequestMapping(method = RequestMethod.GET, value = "/rep_auth")
    public String authReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_auth";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_auth")
    public String authReportP(ModelMap model, @ModelAttribute TrafficReport report) throws ParseException {
        // Period setup and the query share one try block, so a WnamException from either leaves
        // "data" unset and puts its message under "error"; a ParseException is not caught and
        // leaves the method.
        try {
            setReportPeriod(report);
            model.addAttribute("data", sessionManager.getAuthCount(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            // Clearing the type is the error step in every POST handler here; the report object
            // still goes back to the view with the user's other inputs.
            report.setType(null);
        }

        // Added after the try so the form is redrawn with the submitted values on both success and
        // error.
        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_auth";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_auth_profile")
    public String authProfileReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_auth_profile";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_auth_profile")
    public String authProfileReportP(ModelMap model, @ModelAttribute TrafficReport report) throws ParseException {
        try {
            setReportPeriod(report);
            // Same flow as the authorization count, but asks the manager for profiles over the
            // resolved period instead of counts.
            model.addAttribute("data", sessionManager.getAuthProfiles(report.getStartDate(),
                    report.getEndDate(), report.getSite(), sitesByUser()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_auth_profile";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_profiles")
    public String profilesReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        return "rep_profiles";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_profiles")
    public String profilesReportP(ModelMap model, @ModelAttribute TrafficReport report) throws ParseException {
        try {
            setReportPeriod(report);
            // Fetches the same authorization counts as /rep_auth; the per-profile rows are
            // produced only by the CSV endpoint below.
            model.addAttribute("data", sessionManager.getAuthCount(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_profiles";
    }

    // Builds a semicolon-separated file in memory and hands it to exportToCSV; the query
    // parameters bind to a TrafficReport just as the POST forms do. There is no try block, so a
    // permission or period failure propagates out of the handler instead of rendering an error.
    @RequestMapping(method = RequestMethod.GET, value = "/rep_profiles/csv")
    public void downloadProfilesReport(HttpServletResponse response, @ModelAttribute TrafficReport report) throws Exception {
        WebInterfaceUser principal = getWebInterfaceUser();
        // Permission is checked before any period parsing or data query runs.
        checkLoadPermission(principal);

        setReportPeriod(report);

        // Looked up only for the address in the header line; when the lookup returns null the
        // fallback label is printed instead.
        Site site = siteManager.find(report.getSite());
        Collection<CustomerProfileInfo> list = sessionManager.getCustomerProfiles(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());

        StringBuilder sb = new StringBuilder();
        // The header line holds label, start, end, label and address, so it has five fields, while
        // the column line below has eight.
        sb.append("Период;").append(report.getStartPeriod()).append(";").append(report.getEndPeriod()).append(";");
        sb.append("Площадка;").append(site == null ? "Все" : site.getAddress()).append("\n");
        sb.append("Номер телефона;").append("Имя;").append("Тип соцсети;").append("Возраст;").append("Пол;").append("Число друзей;").append("Число входов;").append("Ссылка на профиль\n");

        for (CustomerProfileInfo pi : list) {
            // One line per profile with eight fields joined by semicolons, in the same order as
            // the column line, ending with a newline.
            sb.append(pi.getPhone()).append(";").append(pi.getName()).append(";").append(pi.getSocnetType().getTitle()).append(";").append(pi.getAge()).append(";").append(pi.getSex()).append(";").append(pi.getFriends()).append(";").append(pi.getNum_logins()).append(";").append(pi.getUrl()).append("\n");
        }

        // The builder holds the whole file before export, so memory use grows with the number of
        // profiles in the period.
        exportToCSV(sb, "rep_profiles.csv", response);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_repost")
    public String repostReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_repost";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_repost")
    public String repostReportData(ModelMap model, @ModelAttribute TrafficReport report) throws ParseException {
        try {
            setReportPeriod(report);
            // Same flow as the other POST handlers, fetching repost counts for the resolved period
            // and site filter.
            model.addAttribute("data", sessionManager.getRepostCount(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);

        }

        model.addAttribute("report", report);

        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_repost";
    }
}
