/*
 * Renders two tracking reports under /wnam only, one grouped by MAC and one split into time
 * intervals, both backed by TrackingManager. Each has a GET handler that shows an empty form with
 * period 12 and a POST handler that resolves the period with setReportPeriod, fetches data and
 * redraws the same view. Neither report takes a site filter, so no site list is added to the
 * model.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.TrackingManager;
import com.pelvora.wnam.reports.PeriodReport;
import com.pelvora.wnam.reports.TrafficReport;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/wnam")
public class TrackingReportController extends BaseReportController {

    @Autowired
    private TrackingManager trackingManager;

    @RequestMapping(method = RequestMethod.GET, value = "/rep_tracking_mac")
    public String getTracking(ModelMap model) {
        PeriodReport report = new PeriodReport();
        report.setPeriod(12);
        model.addAttribute("report", report);

        model.addAttribute("bclient", getActiveClient());
        return "rep_tracking_mac";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_tracking_mac")
    public String getTrackingData(ModelMap model, @ModelAttribute PeriodReport report) throws ParseException {
        // A WnamException from period setup or the query becomes an "error" attribute and clears
        // the type; a ParseException propagates.
        try {
            setReportPeriod(report);
            model.addAttribute("data", trackingManager.getReportByMac(report.getStartDate(), report.getEndDate()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);

        model.addAttribute("bclient", getActiveClient());
        return "rep_tracking_mac";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_tracking_time")
    public String getTrackingTime(ModelMap model) {
        // The form binds to TrafficReport, whose interval field the POST handler reads.
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);
        model.addAttribute("report", report);

        model.addAttribute("bclient", getActiveClient());
        return "rep_tracking_time";
    }

    /**
     * The interval is converted to milliseconds before the call, e.g. 15 becomes 60000 * 15 =
     * 900000; a WnamException is reported under "error" as in the MAC report.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/rep_tracking_time")
    public String getTrackingTimeData(ModelMap model, @ModelAttribute TrafficReport report) throws ParseException {
        try {
            setReportPeriod(report);
            // interval is given in minutes
            model.addAttribute("data", trackingManager.getReportByTime(report.getStartDate(), report.getEndDate(), 60000L * report.getInterval()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }

        model.addAttribute("report", report);

        model.addAttribute("bclient", getActiveClient());
        return "rep_tracking_time";
    }

}
