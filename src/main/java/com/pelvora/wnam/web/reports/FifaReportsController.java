/*
 * Serves a stadium traffic dashboard and its downloadable reports. The live view posts either a
 * period or a start/end range, and gets back per-step counter samples, totals, current values and
 * the scheduled match that overlaps the range. The browser then posts a rendered chart image with
 * its totals, which is kept in the HTTP session under rep_fifa_chart until a GET of
 * /rep_fifa/{format} or /rep_fifa_final/all/{format} takes it and removes it. The stadium name and
 * match schedule are reread from a text file whenever either report page is opened. Requested
 * sites are intersected with sitesByUser() before querying.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.NotificationType;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerEventManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.CounterByType;
import com.pelvora.wnam.reports.ReportLabels;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.reports.fiffa.FifaChartData;
import com.pelvora.wnam.reports.fiffa.FifaResponse;
import com.pelvora.wnam.reports.fiffa.FifaTraffic;
import com.pelvora.wnam.reports.fiffa.Match;
import com.pelvora.wnam.reports.fiffa.TotalEventInfo;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.utils.DateUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import jdbreport.model.ReportBook;
import jdbreport.model.io.LoadReportException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class FifaReportsController extends BaseReportController {

    @Autowired
    private CounterManager counterManager;

    @Autowired
    private CustomerEventManager customerEventManager;

    @Autowired
    private PhoneNumbersManager phoneNumbersManager;

    @Autowired
    private SessionReportManager sessionManager;

    @Autowired
    private CustomerManager customerManager;

    /**
     * Taken from the first line of the schedule file by loadMathes; it is null until a report page
     * has been opened.
     */
    private String stadium;
    /**
     * loadMathes replaces the whole list instead of changing it, so findMatch on another request
     * thread iterates a complete list, and volatile publishes the new reference.
     */
    private volatile List<Match> matches = new ArrayList<>();

    @RequestMapping(method = RequestMethod.GET, value = "/rep_fifa")
    public String fifaReport(final ModelMap modelMap) {
        // The schedule is reloaded on every page view, so edits to the file take effect the next
        // time a page is opened.
        loadMathes();
        modelMap.addAttribute("stadium", stadium);
        modelMap.addAttribute("sites", getSites());
        return "rep_fifa";
    }

    /**
     * Builds the live dashboard payload. It resolves the window, reads one counter sample per step
     * for the chosen types and sites, adds session byte totals and unique device counts, and
     * copies the newest sample into the current figures.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/rep_fifa")
    public
    @ResponseBody
    FifaResponse fifaTraffic(@RequestBody FifaRealParams params) throws ParseException {
        long startDate;
        long endDate;
        // Period 0 means an explicit range parsed with DateUtils' date-time format. Any other
        // period counts minutes back from now, e.g. 90 gives start = now - 5,400,000 ms.
        if (params.getPeriod() == 0) {
            startDate = DateUtils.getDateTimeFormat().parse(params.getStart()).getTime();
            endDate = DateUtils.getDateTimeFormat().parse(params.getEnd()).getTime();
        } else {
            endDate = System.currentTimeMillis();
            startDate = endDate - params.getPeriod() * 60 * 1000L;
        }

        FifaResponse response = new FifaResponse();
        response.setPeriod(params.getPeriod());
        response.setMatch(findMatch(startDate, endDate));

        List<FifaTraffic> list = new ArrayList<>();
        Collection<CounterType> types;
        // WLAN_CONNECTED_24 and WLAN_CONNECTED_5 are queried only when frequences is true; a null
        // flag counts as false.
        if (params.getFrequences() != null && params.getFrequences()) {
            types = EnumSet.of(CounterType.WLAN_CONNECTED, CounterType.INTERNET_CONNECTED,
                    CounterType.WLAN_CONNECTED_24, CounterType.WLAN_CONNECTED_5,
                    CounterType.TRAFFIC_IN, CounterType.TRAFFIC_OUT);
        } else {
            types = EnumSet.of(CounterType.WLAN_CONNECTED, CounterType.INTERNET_CONNECTED, CounterType.TRAFFIC_IN, CounterType.TRAFFIC_OUT);
        }
        List<String> selectedSites = null;
        // If no sites were requested, or none of them survive the intersection, the query uses all
        // of the user's sites. response.sites still gets the intersected list, or null when
        // nothing was requested.
        if (params.getSites() != null && params.getSites().size() > 0) {
            selectedSites = allowedSites(params.getSites());
        }
        Collection<String> filterSites;
        if (selectedSites == null || selectedSites.isEmpty()) {
            filterSites = sitesByUser();
        } else {
            filterSites = selectedSites;
        }
        Collection<CounterByType> counters = counterManager.getCountersByTypes(startDate, endDate, types, filterSites);
        // getValuesT() is indexed by CounterType ordinal, and all six slots are read whether or
        // not the frequency types were queried.
        for (CounterByType ct : counters) {
            FifaTraffic ft = new FifaTraffic(ct.getEndTime());
            ft.setInternetDevices(ct.getValuesT()[CounterType.INTERNET_CONNECTED.ordinal()]);
            ft.setWifiDevices(ct.getValuesT()[CounterType.WLAN_CONNECTED.ordinal()]);
            ft.setWifiDevices24(ct.getValuesT()[CounterType.WLAN_CONNECTED_24.ordinal()]);
            ft.setWifiDevices5(ct.getValuesT()[CounterType.WLAN_CONNECTED_5.ordinal()]);
            ft.setReceived(ct.getValuesT()[CounterType.TRAFFIC_IN.ordinal()]);
            ft.setSent(ct.getValuesT()[CounterType.TRAFFIC_OUT.ordinal()]);
            list.add(ft);
        }
        Session session = sessionManager.getTotalTraffic(startDate, endDate, filterSites);
        if (session != null) {
            // Byte totals become whole megabytes: e.g. 5,767,168 bytes / 1024 / 1024 = 5.5, which
            // rounds to 6.
            response.getTotal().setReceived((int) Math.round(session.getReceived() / 1024.0 / 1024.0));
            response.getTotal().setSent((int) Math.round(session.getSent() / 1024.0 / 1024.0));
        }
        // Sorting puts the newest sample last. A trailing sample whose empty() is true is dropped,
        // so the current figures come from the last filled step.
        list.sort(Comparator.comparingLong(FifaTraffic::getTime));
        if (!list.isEmpty() && list.get(list.size() - 1).empty()) {
            list.remove(list.size() - 1);
        }
        // Only startDate is passed here, not endDate, together with one notification type per
        // count.
        int uniq_internet_devices = customerEventManager.getUniqueDevices(startDate, NotificationType.FIFA_5319, filterSites);
        int uniq_wifi_devices = customerEventManager.getUniqueDevices(startDate, NotificationType.FIFA_531, filterSites);

        response.getTotal().setInternet(uniq_internet_devices);
        response.getTotal().setWifi(uniq_wifi_devices);
        // With no samples in the window, the current figures keep whatever defaults FifaResponse
        // gives them.
        if (!list.isEmpty()) {
            FifaTraffic last = list.get(list.size() - 1);
            response.getCurrent().setReceived(last.getReceived());
            response.getCurrent().setSent(last.getSent());
            response.getCurrent().setInternet(last.getInternetDevices());
            response.getCurrent().setWifi(last.getWifiDevices());
        }

        response.setTraffic(list);
        response.setStartTime(startDate);
        response.setEndTime(endDate);
        response.setSites(selectedSites);

        return response;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_fifa/chart")
    public
    @ResponseBody
    void putChart(@RequestBody FifaChartData chartData, HttpServletRequest request) {
        // Overwrites any earlier snapshot in this HTTP session; the next format download consumes
        // it.
        request.getSession().setAttribute("rep_fifa_chart", chartData);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_fifa/{format}")
    public
    ResponseEntity<byte[]> putChart(@PathVariable String format, HttpServletRequest request) throws Exception {
        // The snapshot is removed once read, so each posted chart serves one download. A second
        // GET without a new POST returns HTTP 500.
        FifaChartData chartData = (FifaChartData) request.getSession().getAttribute("rep_fifa_chart");
        if (chartData == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        request.getSession().removeAttribute("rep_fifa_chart");

        String language = getLanguage(request);
        Map<String, Object> dsMap = new HashMap<>();
        Map<Object, Object> vars = new HashMap<>();
        vars.put("total", chartData.getTotal());
        vars.put("current", chartData.getCurrent());
        vars.put("stadium", stadium);
        vars.put("labels", new ReportLabels(language));
        vars.put("match", findMatch(chartData.getStartTime(), chartData.getEndTime()));
        vars.put("startTime", DateUtils.getDateTimeFormat().format(new Date(chartData.getStartTime())));
        vars.put("endTime", DateUtils.getDateTimeFormat().format(new Date(chartData.getEndTime())));

        StringBuilder reportSite = new StringBuilder();
        // Each selected site becomes its id and address, joined by ", ". With no sites, the
        // localized reports.all text is used.
        if (chartData.getSites() != null && !chartData.getSites().isEmpty()) {

            for (String s : chartData.getSites()) {
                Site site = siteManager.find(s);
                if (reportSite.length() > 0) {
                    reportSite.append(", ");
                }
                reportSite.append(site.getId()).append(" ").append(site.getAddress());
            }
        } else {
            reportSite = new StringBuilder(Messages.getString("reports.all", language));
        }
        vars.put("site", reportSite.toString());

        // Only a PNG data URL is decoded into an image; any other chart string leaves the chart
        // variable null.
        if (!chartData.getChart().startsWith("data:image/png;base64,")) {
            vars.put("chart", null);
        } else {
            byte[] chart = Base64.getDecoder().decode(chartData.getChart().substring("data:image/png;base64,".length()).getBytes());
            ByteArrayInputStream in = new ByteArrayInputStream(chart);
            BufferedImage image = ImageIO.read(in);
            vars.put("chart", image);
        }

        // No datasets are passed here; only vars are filled.
        byte[] bytes = reportService.generateReport("rep_fifa", dsMap, vars, format);
        HttpHeaders responseHeaders = new HttpHeaders();

        responseHeaders.setContentType(reportService.getContentType(format));
        // The requested format is used unchanged as the file extension.
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_fifa." + format);
        return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_fifa_final")
    public String fifaFinalReport(final ModelMap modelMap) {
        loadMathes();
        modelMap.addAttribute("stadium", stadium);
        modelMap.addAttribute("countries", phoneNumbersManager.getCountries());
        modelMap.addAttribute("regions", phoneNumbersManager.getRegions());
        modelMap.addAttribute("sites", getSites());
        modelMap.addAttribute("selectedSites", Collections.emptyList());
        return "rep_fifa_final";
    }

    @RequestMapping(method = RequestMethod.POST, value = "/rep_fifa_final")
    public String fifaFinal(@RequestParam Integer period,
                            @RequestParam(required = false) String start,
                            @RequestParam(required = false) String end,
                            @RequestParam(required = false) String operator,
                            @RequestParam(required = false) String region,
                            @RequestParam(required = false) String country,
                            @RequestParam(required = false) String filter,
                            @RequestParam(required = false) List<String> sites,
                            final ModelMap modelMap) throws ParseException {
        long startDate;
        long endDate;
        if (period == 0) {
            startDate = DateUtils.getDateTimeFormat().parse(start).getTime();
            endDate = DateUtils.getDateTimeFormat().parse(end).getTime();
        } else {
            endDate = System.currentTimeMillis();
            startDate = endDate - period * 60 * 1000L;
        }
        Collection<String> userSites;
        if (sites != null && !sites.isEmpty()) {
            userSites = allowedSites(sites);
        } else {
            userSites = sitesByUser();
        }
        List<TotalEventInfo> list = getTotalEventInfos(startDate, endDate, operator, region, country, filter, userSites);
        modelMap.addAttribute("stadium", stadium);
        modelMap.addAttribute("countries", phoneNumbersManager.getCountries());
        modelMap.addAttribute("regions", phoneNumbersManager.getRegions());
        modelMap.addAttribute("data", list);
        modelMap.addAttribute("filter", filter);
        modelMap.addAttribute("country", country);
        modelMap.addAttribute("region", region);
        modelMap.addAttribute("operator", operator);
        modelMap.addAttribute("period", period);
        modelMap.addAttribute("start", start);
        modelMap.addAttribute("end", end);
        // A null sites parameter is shown as an empty selection.
        modelMap.addAttribute("selectedSites", sites == null ? Collections.emptyList() : sites);
        modelMap.addAttribute("sites", getSites());
        return "rep_fifa_final";
    }

    /**
     * filter decides which single criterion is resolved: "country" looks up a country code by
     * name, and "operator" looks up an operator id from region and operator. Any other or empty
     * filter passes both as null.
     */
    List<TotalEventInfo> getTotalEventInfos(long startDate, long endDate, String operator, String region,
                                            String country, String filter, Collection<String> sites) {
        String operatorId = null;
        String countryCode = null;
        if (!StringUtils.isEmpty(filter)) {
            if ("country".equals(filter)) {
                countryCode = phoneNumbersManager.findCountryCodeByName(country);
            } else if ("operator".equals(filter)) {
                operatorId = phoneNumbersManager.findByOperator(region, operator);
            }
        }
        return customerEventManager.getCustomerEventsCount(startDate, endDate, operatorId, countryCode, sites);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_fifa_final/operators")
    public
    @ResponseBody
    List<String> getOperators(@RequestParam String region) {
        return phoneNumbersManager.getOperatorsByRegion(region);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/rep_fifa_final/all/{format}")
    public
    ResponseEntity<byte[]> fifaFinalAllFile(@PathVariable String format, HttpServletRequest request) throws Exception {
        long time = System.currentTimeMillis();
        FifaChartData chartData = (FifaChartData) request.getSession().getAttribute("rep_fifa_chart");
        if (chartData == null) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        request.getSession().removeAttribute("rep_fifa_chart");

        String language = getLanguage(request);

        long endDate = chartData.getEndTime();
        long startDate = chartData.getStartTime();
        // Chart sites are intersected with the user's sites; null or an empty result falls back to
        // all of the user's sites.
        Collection<String> sites = chartData.getSites() == null ? null : allowedSites(chartData.getSites());
        if (sites == null || sites.isEmpty()) {
            sites = sitesByUser();
        }

        // All filter arguments are null, so event counts depend only on the window and sites.
        List<TotalEventInfo> list = getTotalEventInfos(startDate, endDate, null, null, null, null, sites);

        Match match = findMatch(startDate, endDate);

        Map<String, Object> dsMap = new HashMap<>();
        Map<Object, Object> vars = new HashMap<>();
        vars.put("stadium", stadium);
        // The teams of the overlapping match fill the filter variable; with no match it stays
        // unset.
        if (match != null) {
            vars.put("filter", match.getTeams());
        }
        vars.put("labels", new ReportLabels(language));
        vars.put("startTime", DateUtils.getDateTimeFormat().format(new Date(startDate)));
        vars.put("endTime", DateUtils.getDateTimeFormat().format(new Date(endDate)));
        StringBuilder reportSite = new StringBuilder();
        if (sites != null && !sites.isEmpty()) {

            for (String s : sites) {
                Site site = siteManager.find(s);
                if (reportSite.length() > 0) {
                    reportSite.append(", ");
                }
                reportSite.append(site.getId()).append(" ").append(site.getAddress());
            }
        } else {
            reportSite = new StringBuilder(Messages.getString("reports.all", language));
        }
        vars.put("site", reportSite.toString());
        dsMap.put("data", list);

        // One TrafficReport with site "0" carries the window to every sub-report, while sites are
        // passed separately.
        TrafficReport report = new TrafficReport();
        report.setStartDate(new Date(startDate));
        report.setEndDate(new Date(endDate));
        report.setSite("0");

        ReportBook book = reportService.getReportBook("rep_fifa_final", dsMap, vars);
        // The site label and match resolved above are reused, so the real-time sheet matches the
        // first sheet.
        book.add(getRealTimeReport(chartData, reportSite.toString(), match, language));
        book.add(getTimeReport(report, reportSite.toString(), sites, language));
        book.add(getSiteReport(report, sites, language));
        book.add(getVendorReport(report, sites, language));
        book.add(getSessionLengthReport(report, reportSite.toString(), sites, language));
        book.add(getTrafficReport(report, reportSite.toString(), sites, language));
        book.add(getOperatorReport(report, language));

        byte[] bytes = reportService.convert(book, format);
        // The elapsed milliseconds cover everything from the start of this request through
        // conversion.
        log.debug("convert to pdf time: {}", (System.currentTimeMillis() - time));

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_fifa_final." + format);
        return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
    }

    /**
     * Fills the same variables and does the same PNG decoding as the /rep_fifa/{format} export.
     * The only difference is that the caller supplies the site label and match.
     */
    private ReportBook getRealTimeReport(FifaChartData chartData, String reportSite, Match match, String language) throws LoadReportException, IOException {
        Map<String, Object> dsMap = new HashMap<>();
        Map<Object, Object> vars = new HashMap<>();
        vars.put("total", chartData.getTotal());
        vars.put("current", chartData.getCurrent());
        vars.put("stadium", stadium);
        vars.put("labels", new ReportLabels(language));
        vars.put("match", match);
        vars.put("site", reportSite);
        vars.put("startTime", DateUtils.getDateTimeFormat().format(new Date(chartData.getStartTime())));
        vars.put("endTime", DateUtils.getDateTimeFormat().format(new Date(chartData.getEndTime())));

        if (!chartData.getChart().startsWith("data:image/png;base64,")) {
            vars.put("chart", null);
        } else {
            byte[] chart = Base64.getDecoder().decode(chartData.getChart().substring("data:image/png;base64,".length()).getBytes());
            ByteArrayInputStream in = new ByteArrayInputStream(chart);
            BufferedImage image = ImageIO.read(in);
            vars.put("chart", image);
        }

        return reportService.getReportBook("rep_fifa", dsMap, vars);
    }

    private ReportBook getTimeReport(TrafficReport report, String reportSite, Collection<String> sites, String language) throws
            LoadReportException {
        // The last argument is 15 * 60 * 1000 = 900,000 ms.
        List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sites, 15 * 60 * 1000L);
        Map<String, Object> dsMap = new HashMap<>();
        dsMap.put("data", data);

        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));
        vars.put("site", reportSite);

        return reportService.getReportBook("rep_time1", dsMap, vars);
    }

    private ReportBook getSiteReport(TrafficReport report, Collection<String> sites, String language) throws LoadReportException {
        Map<String, Object> dsMap = new HashMap<>();
        dsMap.put("data", sessionManager.getSiteTraffic(report.getStartDate(), report.getEndDate(), sites));
        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));

        return reportService.getReportBook("rep_site", dsMap, vars);
    }

    private ReportBook getVendorReport(TrafficReport report, Collection<String> sites, String language) throws LoadReportException {
        Map<String, Object> dsMap = new HashMap<>();
        // There are two datasets for the same window and sites: data from getVendorChart and
        // data_os from getOsChart.
        dsMap.put("data", customerManager.getVendorChart(report.getStartDate(), report.getEndDate(), sites));
        dsMap.put("data_os", customerManager.getOsChart(report.getStartDate(), report.getEndDate(), sites));
        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));

        return reportService.getReportBook("rep_vendor", dsMap, vars);
    }

    private ReportBook getSessionLengthReport(TrafficReport report, String reportSite, Collection<String> sites, String language) throws
            LoadReportException {
        Map<String, Object> dsMap = new HashMap<>();
        // Like the time and traffic sheets, this passes both report.getSite() and the sites
        // collection.
        dsMap.put("data", sessionManager.getSessionsDistribution(report.getStartDate(), report.getEndDate(), report.getSite(), sites));
        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));
        vars.put("site", reportSite);

        return reportService.getReportBook("rep_sessionlength", dsMap, vars);
    }

    private ReportBook getTrafficReport(TrafficReport report, String reportSite, Collection<String> sites, String language) throws LoadReportException {
        Map<String, Object> dsMap = new HashMap<>();
        // The false flag is passed to getTrafficChart1 unchanged.
        dsMap.put("data", sessionManager.getTrafficChart1(report.getStartDate(), report.getEndDate(), report.getSite(), false, sites));

        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));
        vars.put("site", reportSite);

        return reportService.getReportBook("rep_traffic", dsMap, vars);
    }

    private ReportBook getOperatorReport(TrafficReport report, String language) throws LoadReportException {
        Map<String, Object> dsMap = new HashMap<>();
        // Unlike the other sub-reports, no site filter is given here; 25 is passed to
        // getOperatorsInfo as is.
        dsMap.put("data", customerManager.getOperatorsInfo(report.getStartDate(), report.getEndDate(), 25));
        Map<Object, Object> vars = new HashMap<>();
        vars.put("report", report);
        vars.put("labels", new ReportLabels(language));

        return reportService.getReportBook("rep_operator", dsMap, vars);
    }

    /**
     * Line one is the stadium name. Each later non-blank line holds a start date and time, a
     * finish date and time, both in dd.MM.yyyy HH:mm, then the teams, all separated by spaces.
     */
    private void loadMathes() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            List<String> lines = getLines();
            List<Match> loaded = new ArrayList<>();
            stadium = lines.get(0);
            for (int i = 1; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (!StringUtils.isEmpty(line)) {
                    // The limit of 5 keeps spaces inside the team text in the fifth part. A line
                    // with fewer parts or an unparseable date throws, is logged and is skipped.
                    String[] parts = line.split(" ", 5);
                    Match match = new Match();
                    try {
                        match.setStartTime(dateFormat.parse(parts[0] + " " + parts[1]).getTime());
                        match.setFinishTime(dateFormat.parse(parts[2] + " " + parts[3]).getTime());
                        match.setTeams(parts[4].trim());
                        loaded.add(match);
                    } catch (Exception e) {
                        log.error(e.toString());
                    }
                }
            }
            // The new list replaces the old one only after the whole file is read. An IOException
            // from getLines happens before stadium is set, so the previous stadium and matches
            // stay.
            matches = loaded;
        } catch (IOException e) {
            log.error(e.toString());
        }
    }

    /**
     * Returns a new list of the requested sites also found in sitesByUser(), keeping request order
     * and duplicates. When sitesByUser() returns null, the request is copied unfiltered.
     */
    private List<String> allowedSites(List<String> requested) {
        Collection<String> allowed = sitesByUser();
        List<String> result = new ArrayList<>(requested);
        if (allowed != null) {
            result.retainAll(allowed);
        }
        return result;
    }

    /**
     * /etc/fifa.properties takes precedence when it exists; otherwise the classpath resource of
     * the same name is read. Both paths decode the text as UTF-8.
     */
    private List<String> getLines() throws IOException {
        File file = new File("/etc/fifa.properties");
        if (file.exists()) {
            return Files.readAllLines(file.toPath());
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/fifa.properties"), "UTF-8"))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        }
    }

    /**
     * Returns the first match in file order whose interval overlaps the window, with touching ends
     * included, or null if none does. E.g. a 19:00–19:30 window overlaps an 18:00–20:00 match,
     * because 18:00 <= 19:30 and 20:00 >= 19:00.
     */
    private Match findMatch(long startTime, long endTime) {
        for (Match m : matches) {
            if (m.getStartTime() <= endTime && m.getFinishTime() >= startTime) {
                return m;
            }
        }
        return null;
    }

    /**
     * JSON body of the live view POST. period is in minutes, with 0 meaning start and end strings
     * are used, and frequences adds the two extra WLAN counter types.
     */
    public static class FifaRealParams {
        private Integer period;
        private String start;
        private String end;
        private List<String> sites;
        private Boolean frequences;

        public Integer getPeriod() {
            return period;
        }

        public void setPeriod(Integer period) {
            this.period = period;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public List<String> getSites() {
            return sites;
        }

        public void setSites(List<String> sites) {
            this.sites = sites;
        }

        public Boolean getFrequences() {
            return frequences;
        }

        public void setFrequences(Boolean frequences) {
            this.frequences = frequences;
        }
    }
}
