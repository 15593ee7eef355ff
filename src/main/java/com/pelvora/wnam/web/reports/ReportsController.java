/*
 * Serves the traffic, customer, device, session and counter report pages under both the /wnam and
 * /lk paths. Most reports come as a pair of handlers. A GET fills a blank report form with a
 * preset period. A POST turns the submitted form into start and end dates through the inherited
 * setReportPeriod, asks a manager for rows limited to the current user's sites, and puts them in
 * the model for the view of the same name, turning a WnamException into an "error" attribute. Some
 * reports also export templated files through reportService or semicolon-separated CSV, and the
 * time report keeps a rendered chart in the HTTP session for a separate PNG request.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.CounterType;
import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CounterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.CounterByType;
import com.pelvora.wnam.reports.CustomerTrafficReport;
import com.pelvora.wnam.reports.PeriodReport;
import com.pelvora.wnam.reports.ReportLabels;
import com.pelvora.wnam.reports.SiteCrossInfo;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbreport.model.ReportException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({"/wnam", "/lk"})
public class ReportsController extends BaseReportController {

	// Every call made on this manager receives the start and end dates that setReportPeriod has
	// just put on the report, so each use must come after that call.
	@Autowired
    private SessionReportManager sessionManager;
	// Resolves customers by id for the per-customer reports, and supplies the operator, country,
	// vendor, OS and profile data.
	@Autowired
	private CustomerManager customerManager;
	// Used only by the two counters handlers, which pass a single point in time rather than a
	// start and end period.
	@Autowired
    private CounterManager counterManager;

	// Shows the empty time report form with a preset period of 12, a unit that rep_sessionrssiP
	// treats as hours, plus the site list the user can choose from.
	@RequestMapping(method=RequestMethod.GET, value="/rep_time")
	public String timeReport(ModelMap model) {
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_time";
	}

	// Builds the time-traffic table and its chart in one pass. The same rows feed both the model
	// and createImage, so the table and the chart always describe the same data.
	@RequestMapping(method=RequestMethod.POST, value="/rep_time")
	public String timeReportP(ModelMap model, @ModelAttribute TrafficReport report, HttpServletRequest request) throws WnamException {
	    WebInterfaceUser principal = SecurityUtils.getPrincipal();
		try {
		    String language = getLanguage(request);
			setReportPeriod(report);
			// Boolean.parseBoolean gives true only for "true", ignoring case, so a missing or any
			// other value selects the newer path below.
			boolean oldType = Boolean.parseBoolean(request.getParameter("old_type"));
		    List<TimeTrafficInfo> data;
		    if(oldType) {
		        Collection<String> filteredSites = getSelectedSites(report.getSite());
		        // The session-based path works on the expanded site selection; the interval is
		        // taken as minutes and turned into milliseconds, so 15 becomes 900000.
		        data = sessionManager.getTimeTrafficFromSessions(report.getStartDate(), report.getEndDate(), filteredSites, 60000L*report.getInterval());
		    } else {
		        // The newer path passes the selected site and the user's site list separately
		        // instead of a pre-filtered collection.
		        data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 60000L*report.getInterval());
		    }
		    // Each row carries the user's display unit so the view can format sent and received
		    // amounts in it.
		    data.forEach(t->t.setUnit(principal.getUnit()));
		    // The chart is only stored when the data call succeeds; each successful POST replaces
		    // the previous image in this session, and timeReportChart reads it from there.
		    request.getSession().setAttribute("rep_time_chart", createImage(data, language, principal.getUnit()));
			model.addAttribute("data", data);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			// Clearing the type is the shared way every POST handler here marks a failed run
			// before the form is shown again.
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_time";
	}

	// Streams the chart kept in the session by timeReportP, encoding it to PNG again on every
	// request. It returns 404 when no time report has been built in the current session.
	@RequestMapping(method=RequestMethod.GET, value="/rep_time/images/chart.png")
	public ResponseEntity<byte[]> timeReportChart(HttpServletRequest request) throws IOException {
	    BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_time_chart");
	    if (chart == null) {
	      return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	    }
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    ImageIO.write(chart, "png", os);
	    final HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(MediaType.IMAGE_PNG);
	    return new ResponseEntity<>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}

	// Exports the time report in the requested format, which picks the template output, the
	// content type and the file extension. It always uses the newer getTimeTraffic path, whatever
	// old_type was set to on the page, and it embeds a freshly drawn chart rather than the one in
	// the session.
	@RequestMapping(method=RequestMethod.GET, value="/rep_time/{format}")
	public ResponseEntity<byte[]> timeReportToFile(@PathVariable String format, @ModelAttribute TrafficReport report, HttpServletRequest request) throws ReportException, WnamException {
	    WebInterfaceUser principal = getWebInterfaceUser();
	    String language = getLanguage(request);
	    setReportPeriod(report);
	    List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 60000L*report.getInterval());
	    data.forEach(t->t.setUnit(principal.getUnit()));
	    Map<String, Object> dsMap = new HashMap<>();
	    dsMap.put("data", data);
	    Map<Object, Object> vars = new HashMap<>();
	    vars.put("report", report);
	    vars.put("labels", new ReportLabels(language));
	    vars.put("unitLabel", Messages.getString("units."+principal.getUnit(), language));
	    vars.put("chart", createImage(data, language, principal.getUnit()));
	    // A site value of "0" stands for all sites and gets the localized "all" label; otherwise
	    // the label is the site id and address, or empty if no site matches.
	    if(report.getSite().equals("0")) {
	        vars.put("site", Messages.getString("reports.all", language));
	    } else {
    	    Site site = siteManager.find(report.getSite());
    	    vars.put("site",site!=null? site.getId() + " " + site.getAddress():"");
	    }
	    byte[] bytes = reportService.generateReport("rep_time", dsMap, vars, format);
	    final HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(reportService.getContentType(format));
	    responseHeaders.set("Content-Disposition", "attachment; filename=rep_time."+format);
	    return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
	}

    // Draws the time-traffic line chart with two series, sent and received, and one category per
    // row. The peak of both series picks the display unit: the user's unit is kept unless calcUnit
    // returns one later in the Units order. Values are then rounded in that unit, and the range
    // axis is fixed from zero.
    private BufferedImage createImage(List<TimeTrafficInfo> traffics, String lang, Units unit) {
        // Row 0 holds sent values and row 1 holds received values; the series names passed to
        // DatasetUtils below follow the same order.
        double[][] data = new double[2][traffics.size()];
        Comparable<DateLabel>[] labels = new DateLabel[traffics.size()];
        long interval = 0;
        // The span between the first and last timestamp, together with the row count, tells the
        // label formatter how dense the axis is. With zero or one row the span stays 0.
        if(traffics.size()>1) {
            interval = traffics.get(traffics.size()-1).getTime()-traffics.get(0).getTime();
        }
        DateLabelFormatter format = new DateLabelFormatter(interval, traffics.size());
        // Starting at 0 keeps maxValue at 0 for an empty list, which the axis range below still
        // handles.
        long maxValue=0;
        for (TimeTrafficInfo t : traffics) {
            maxValue = Math.max(maxValue, t.getSent());
            maxValue = Math.max(maxValue, t.getReceived());
        }
        Units calcUnit = calcUnit(maxValue);
        // Only an upgrade is applied. If the user chose a unit earlier in the enum than the
        // computed one, the computed one wins, so large peaks are not drawn as huge numbers.
        if(unit.ordinal()<calcUnit.ordinal()) unit=calcUnit;
        for(int i=0; i<traffics.size(); i++) {
            TimeTrafficInfo t = traffics.get(i);
            // Math.round turns converted values into whole units, so amounts smaller than half a
            // unit are plotted as 0.
            data[0][i] = Math.round(unit.getValue(t.getSent()));
            data[1][i] = Math.round(unit.getValue(t.getReceived()));
            // Each label gets the shared formatter, the row's raw time and its position in the
            // list.
            labels[i] = new DateLabel(format, t.getTime(), i);
        }
        CategoryDataset dataset = DatasetUtils.createCategoryDataset(
                new String[]{Messages.getString("sessions.sent", lang), Messages.getString("sessions.received",lang)}, labels, data);
        JFreeChart chart = ChartFactory.createLineChart("", 
                Messages.getString("reports.period", lang), 
                Messages.getString("reports.traffic", lang)+", " + Messages.getString("units."+unit.name(), lang), 
                dataset,
                PlotOrientation.VERTICAL, true, false, false);
        CategoryPlot plot = chart.getCategoryPlot();
        LineAndShapeRenderer renderer = new LineAndShapeRenderer();
        renderer.setSeriesPaint(0, plot_color1);
        renderer.setSeriesStroke(0, plot_stroke1);
        renderer.setSeriesPaint(1, plot_color2);
        renderer.setSeriesStroke(1, plot_stroke2);
        renderer.setDefaultShapesVisible(true);
        plot.setRenderer(renderer);
        plot.setOutlinePaint(null);
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainGridlinesVisible(true);
        NumberAxis axis = (NumberAxis)plot.getRangeAxis();
        // The upper bound adds 5 percent headroom above the peak, for example a peak of 100 units
        // gives 105. The floor of 1 keeps the range non-empty when every value is 0 or the list is
        // empty.
        axis.setRange(0, Math.max(1, unit.getValue(maxValue*1.05)));
        CategoryAxis domain = (CategoryAxis)plot.getDomainAxis();
        // Tilting category labels by 45 degrees leaves room for many time labels along the axis.
        domain.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        chart.getLegend().setFrame(BlockBorder.NONE);
        // The image size comes from plot_chart_x and plot_chart_y, inherited from the base
        // controller.
        return chart.createBufferedImage(plot_chart_x, plot_chart_y);
    }

	// Opens the per-customer time report, optionally preselecting a customer. An unknown
	// customerId makes checkCustomer throw, so the page is not rendered.
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_time")
	public String timeCustomerReport(ModelMap model, @RequestParam(required=false) String customerId) throws Exception {
		checkCustomer(model, customerId);
		CustomerTrafficReport report = new CustomerTrafficReport();
		report.setCustomerId(customerId);
		report.setPeriod(12);
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_customer_time";
	}

	// Puts the customer in the model when an id is given and skips the lookup entirely for null or
	// empty ids. The plain Exception thrown for an unknown id is not a WnamException, so it leaves
	// the calling handler instead of becoming an error attribute.
	private void checkCustomer(ModelMap model, String customerId) throws Exception {
		if (!StringUtils.isEmpty(customerId)) {
			Customer customer = customerManager.find(customerId);
			if (customer == null)
				throw new Exception("Пользователь не найден");
			model.addAttribute("customer", customer);
		}
	}

	// Builds one customer's time traffic. The period is set before the customer checks, and both
	// checks throw a plain Exception that the WnamException handler below does not catch, so a
	// missing or unknown customer ends the request.
	@RequestMapping(method=RequestMethod.POST, value="/rep_customer_time")
	public String timeCustomerReportP(ModelMap model, @ModelAttribute CustomerTrafficReport report) throws Exception {
		WebInterfaceUser principal = getWebInterfaceUser();
		try {
			setReportPeriod(report);
			if (report.getCustomerId() == null || report.getCustomerId().isEmpty()) {
				throw new Exception("Не выбран пользователь");
			}
			Customer customer = customerManager.find(report.getCustomerId());
			if (customer == null) {
				throw new Exception("Пользователь не найден");
			}
			// Unlike the all-customers time report, no interval is passed, so how the rows are
			// bucketed is left to the manager.
			Collection<TimeTrafficInfo> data = sessionManager.getCustomerTimeTraffic(report.getCustomerId(), report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
			data.forEach(t->t.setUnit(principal.getUnit()));
			model.addAttribute("data", data);
			model.addAttribute("customer", customer);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_customer_time";
	}

	// The site report form gets no site list, because the POST always covers every site of the
	// user.
	@RequestMapping(method=RequestMethod.GET, value="/rep_site")
	public String siteReport(ModelMap model) {
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_site";
	}
	
	// Builds traffic per site over the user's sites. It uses the same old_type switch as
	// timeReportP, and neither path reads the site chosen on the report.
	@RequestMapping(method=RequestMethod.POST, value="/rep_site")
	public String siteReportP(ModelMap model, @ModelAttribute TrafficReport report, HttpServletRequest request) throws WnamException {
	    WebInterfaceUser principal = getWebInterfaceUser();
		try {
			setReportPeriod(report);
            boolean oldType = Boolean.parseBoolean(request.getParameter("old_type"));
            Collection<TimeTrafficInfo> data;
            if(oldType) {
                data = sessionManager.getSiteTrafficFromSessions(report.getStartDate(), report.getEndDate(), sitesByUser());
            } else {
                data = sessionManager.getSiteTraffic(report.getStartDate(), report.getEndDate(), sitesByUser());
            }
            data.forEach(t->t.setUnit(principal.getUnit()));
			model.addAttribute("data", data);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_site";
	}

	// Exports the site report using only the newer getSiteTraffic path. Unlike the time export, it
	// adds no chart or site label.
	@RequestMapping(method=RequestMethod.GET, value="/rep_site/{format}")
	public ResponseEntity<byte[]> siteReportToFile(@PathVariable String format, @ModelAttribute TrafficReport report, HttpServletRequest request) throws WnamException, ReportException {
	    WebInterfaceUser principal = getWebInterfaceUser();
	    String language = getLanguage(request);
	    setReportPeriod(report);
	    Collection<TimeTrafficInfo> data = sessionManager.getSiteTraffic(report.getStartDate(), report.getEndDate(), sitesByUser());
	    data.forEach(t->t.setUnit(principal.getUnit()));
	    Map<String, Object> dsMap = new HashMap<>();
	    dsMap.put("data", data);
	    Map<Object, Object> vars = new HashMap<>();
	    vars.put("report", report);
	    vars.put("labels", new ReportLabels(language));
	    vars.put("unitLabel", Messages.getString("units."+principal.getUnit(), language));
	    byte[] bytes = reportService.generateReport("rep_site", dsMap, vars, format);
	    final HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(reportService.getContentType(format));
	    responseHeaders.set("Content-Disposition", "attachment; filename=rep_site."+format);
	    return new ResponseEntity<>(bytes, responseHeaders, HttpStatus.OK);
	}

	// Opens the per-customer site report; an optional customerId is checked and preselected the
	// same way as in timeCustomerReport.
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_site")
	public String customerSiteReport(ModelMap model, @RequestParam(required=false) String customerId) throws Exception {
		checkCustomer(model, customerId);
		CustomerTrafficReport report = new CustomerTrafficReport();
		report.setCustomerId(customerId);
		report.setPeriod(12);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("report", report);
		return "rep_customer_site";
	}

	// The customer id check runs before the try block, and the lookup before setReportPeriod.
	// Either failure throws a plain Exception out of the handler, while only WnamException becomes
	// a page error.
	@RequestMapping(method=RequestMethod.POST, value="/rep_customer_site")
	public String customerSiteReportP(ModelMap model, @ModelAttribute CustomerTrafficReport report) throws Exception {
		if (report.getCustomerId() == null || report.getCustomerId().isEmpty()) {
			throw new Exception("Не выбран пользователь");
		}
		try {
			Customer customer = customerManager.find(report.getCustomerId());
			if (customer == null) {
				throw new Exception("Пользователь не найден");
			}
			setReportPeriod(report);
			// These rows go to the model as returned, without the per-row unit that the other
			// traffic reports set.
			model.addAttribute("data", sessionManager.getCustomerSiteTraffic(customer.getId(), report.getStartDate(), report.getEndDate(), sitesByUser()));
			model.addAttribute("customer", customer);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_customer_site";
	}
	
	// The type field carries a number as a string, preset to "25", which the POST parses with
	// Utils.parseInt before passing it to the manager.
	@RequestMapping(method=RequestMethod.GET, value="/rep_operator")
	public String operatorReport(ModelMap model) {
		PeriodReport report = new PeriodReport();
		report.setPeriod(12);
		report.setType("25");
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_operator";
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_operator")
	public String operatorReportDate(ModelMap model, @ModelAttribute PeriodReport report) {
		try {
			setReportPeriod(report);
			// The operator data is requested without the user's site list, unlike the country
			// report below.
			model.addAttribute("data", customerManager.getOperatorsInfo(report.getStartDate(), report.getEndDate(), Utils.parseInt(report.getType())));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_operator";
	}

	@RequestMapping(method=RequestMethod.GET, value="/rep_country")
	public String countryReport(ModelMap model) {
		PeriodReport report = new PeriodReport();
		report.setPeriod(12);
		report.setType("25");
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_country";
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_country")
	public String countryReportData(ModelMap model, @ModelAttribute PeriodReport report) {
		try {
			setReportPeriod(report);
			model.addAttribute("data", customerManager.getCountryInfo(report.getStartDate(), report.getEndDate(), Utils.parseInt(report.getType()), sitesByUser()));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_country";
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_traffic")
    public String rep_traffic(ModelMap model) {
	    model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
	    TrafficReport report = new TrafficReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        return "rep_traffic";
    }
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_traffic")
	public String rep_trafficP(ModelMap model, @ModelAttribute TrafficReport report) {
        // The type is read before setReportPeriod, and only the exact checkbox value "checked"
        // selects the new mode passed to getTrafficChart1.
        boolean isNew = "checked".equals(report.getType());
	    try {
		setReportPeriod(report);
    		model.addAttribute("data", sessionManager.getTrafficChart1(report.getStartDate(), report.getEndDate(), report.getSite(), isNew, sitesByUser()));
    	} catch(WnamException e) {
    		model.addAttribute("error", e.getMessage());
    		report.setType(null);
    	}
    	model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
    	model.addAttribute("report", report);
    	return "rep_traffic";
    }

    @RequestMapping(method=RequestMethod.GET, value="/rep_vendor")
    public String rep_vendor(ModelMap model) {
        TrafficReport report = new TrafficReport();
        // The vendor report defaults to 31*24 = 744 hours, a 31-day window.
        report.setPeriod(31*24);
	    model.addAttribute("sites", getSites());
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "rep_vendor";
    }
	
    @RequestMapping(method=RequestMethod.POST, value="/rep_vendor")
    public String rep_vendorP(ModelMap model, @ModelAttribute TrafficReport report) {
        try {
            // The site selection is expanded once, so the vendor chart and the OS chart are built
            // over the same sites and period.
            Collection<String> sitesCollections = getSelectedSites(report.getSite());
    	    setReportPeriod(report);
    	    model.addAttribute("data", customerManager.getVendorChart(report.getStartDate(), report.getEndDate(), sitesCollections));
    	    model.addAttribute("data_os", customerManager.getOsChart(report.getStartDate(), report.getEndDate(), sitesCollections));
        } catch(WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("sites", getSites());
        model.addAttribute("report", report);
        model.addAttribute("bclient", getActiveClient());
        return "rep_vendor";
    }
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_sessionlength")
    public String rep_sessionlength(ModelMap model) {
	    model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
	    TrafficReport report = new TrafficReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        return "rep_sessionlength";
    }

	@RequestMapping(method=RequestMethod.POST, value="/rep_sessionlength")
    public String rep_sessionlengthP(ModelMap model, @ModelAttribute TrafficReport report) {
    	try {
    	    setReportPeriod(report);
    	    model.addAttribute("data", sessionManager.getSessionsDistribution(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
    	} catch(WnamException e) {
    		model.addAttribute("error", e.getMessage());
    		report.setType(null);
    	}
    	model.addAttribute("report", report);
    	model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
    	return "rep_sessionlength";
    }
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_sessionrssi")
    public String rep_sessionrssi(ModelMap model) {
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        return "rep_sessionrssi";
    }

	// Works out the report window itself before calling setReportPeriod. A period of 0 means the
	// start and end were picked from a calendar; any other period counts back that many hours from
	// now.
	@RequestMapping(method=RequestMethod.POST, value="/rep_sessionrssi")
    public String rep_sessionrssiP(ModelMap model, @ModelAttribute TrafficReport report) throws Exception {
	    Date startTime, endTime;
        if (report.getPeriod() == 0) { // calendar
            try {
                // Both calendar values are parsed with DateUtils.getDateFormat. A ParseException
                // is logged and rethrown as a plain Exception, which the WnamException handler
                // below does not catch.
                startTime = DateUtils.getDateFormat().parse(report.getStart());
                endTime = DateUtils.getDateFormat().parse(report.getEnd());
            } catch (ParseException e) {
                log.error(e.getMessage());
                throw new Exception(e.getMessage());
            }
        } else {
            // The end is one hour past now, so with period 12 the window runs from 12 hours ago to
            // one hour ahead, 13 hours in all.
            endTime = new Date(System.currentTimeMillis() + 1*60*60*1000L);
            startTime = new Date(System.currentTimeMillis() - 60*60*1000L*report.getPeriod());
        }
        report.setStartDate(startTime);
        report.setEndDate(endTime);
        try {
            setReportPeriod(report);
            model.addAttribute("data", sessionManager.getSessionsRSSI(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
        } catch(WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_sessionrssi";
    }
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_ap")
    public String apReport(ModelMap model) {
	    TrafficReport report = new TrafficReport();
	    report.setPeriod(12);
	    model.addAttribute("report", report);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    return "rep_ap";
	}

	// Lists traffic per access point and adds totals for sessions, received and sent traffic. It
	// also swaps each row's param2 value from a site id to that site's address.
	@RequestMapping(method=RequestMethod.POST, value="/rep_ap")
	public String apReportP(ModelMap model, @ModelAttribute TrafficReport report) throws WnamException {
	    WebInterfaceUser principal = getWebInterfaceUser();
	    try {
	        setReportPeriod(report);
	        Collection<TimeTrafficInfo> data = sessionManager.getApTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
	        long total_sessions = 0;
	        long total_received = 0;
	        long total_sent = 0;
	        for(TimeTrafficInfo ti : data) {
	            // The totals add the raw values from each row; the unit set here only affects how
	            // the view shows each row.
	            ti.setUnit(principal.getUnit());
	            total_sessions += ti.getSessions();
	            total_received += ti.getReceived();
	            total_sent += ti.getSent();
	            // param2 arrives as a site id and is replaced with the site's address, or with an
	            // empty string when no site matches.
	            Site site = siteManager.find(ti.getParam2());
	            if(site!=null) {
	                ti.setParam2(site.getAddress());
	            } else {
	                ti.setParam2("");
	            }
	        }
	        model.addAttribute("data", data);
	        model.addAttribute("apcount", data.size());
	        model.addAttribute("total_sessions", total_sessions);
	        // Byte totals are divided by 1024^3 and rounded to whole gigabytes, so 5368709120
	        // bytes shows as 5 and anything under half a gigabyte shows as 0.
	        model.addAttribute("total_received", Math.round(total_received/(1024.0*1024.0*1024.0))+" Гб");
	        model.addAttribute("total_sent", Math.round(total_sent/(1024.0*1024.0*1024.0))+" Гб");
	    } catch (WnamException e) {
	        model.addAttribute("error", e.getMessage());
	        report.setType(null);
	    }
	    model.addAttribute("report", report);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    return "rep_ap";
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_return")
	public String customerReturns(ModelMap model) {
	    TrafficReport report = new TrafficReport();
	    report.setPeriod(31*24);
	    // The return report presets 744 hours and an interval of 120. The interval reaches
	    // getReturnCustomers unchanged, not multiplied to milliseconds as in the time report.
	    report.setInterval(120);
	    model.addAttribute("report", report);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    return "rep_customer_return";
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_customer_return")
	public String customerReturnsData(ModelMap model, @ModelAttribute TrafficReport report) {
	    try {
	        setReportPeriod(report);
	        Collection<String> sites = getSelectedSites(report.getSite());
	        model.addAttribute("data", sessionManager.getReturnCustomers(report.getStartDate(), report.getEndDate(), sites, report.getInterval()));
	    } catch (WnamException e) {
	        model.addAttribute("error", e.getMessage());
	        report.setType(null);
	    }
	    model.addAttribute("report", report);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    return "rep_customer_return";
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_profiles")
	public String customerProfiles(ModelMap model) {
	    TrafficReport report = new TrafficReport();
	    report.setPeriod(31*24);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    model.addAttribute("report", report);
	    return "rep_customer_profiles";
	}

	// Writes customer profiles as semicolon-separated CSV straight to the response. The load
	// permission check runs before any data is read.
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_profiles/csv")
	public void customerProfilesCsv(HttpServletResponse response, @ModelAttribute TrafficReport report) throws Exception {
	    WebInterfaceUser principal = getWebInterfaceUser();
	    checkLoadPermission(principal);
	    
	    setReportPeriod(report);
	    boolean isSessions = "sessions".equals(report.getType());
	    // The site lookup only feeds the header line; the data uses the expanded selection. When
	    // no site matches, the header shows the all-sites word.
	    Site site = siteManager.find(report.getSite());
	    Collection<String> filteredSites = getSelectedSites(report.getSite());
        Collection<Customer> customerList = customerManager.getProfiles(report.getStartDate(), report.getEndDate(), filteredSites, isSessions);
        // When the user must not see MAC addresses and phone numbers, every customer is masked
        // before any row is written.
        if(principal.isHideMacTel()) customerList.forEach(Customer::hideMacAndPhone);
        StringBuilder sb = new StringBuilder();
        sb.append("Период;").append(report.getStartPeriod()).append(";").append(report.getEndPeriod()).append(";Площадка;").append(site==null?"Все":site.getAddress()).append("\n");
        // The twelve header columns match the twelve values appended per customer below, in the
        // same order; changing one list means changing the other.
        sb.append("MAC;IP;Создан;Подключался;Номер телефона;Код;Имя устройства;ФИО;E-mail;Логин;Язык;Комментарии\n");
        for(Customer cust : customerList) {
            // Line breaks in notes are replaced with " , " so each customer stays on a single CSV
            // line.
            sb.append(cust.getMac()).append(";")
            .append(cust.getIp()).append(";")
            .append(cust.getCreateDateFmt()).append(";")
            .append(cust.getLastUseDateFmt()).append(";")
            .append(cust.getPhone()).append(";")
            .append(cust.getSmsCode()).append(";")
            .append(cust.getClientId()).append(";")
            .append(cust.getFio()).append(";")
            .append(cust.getEmail()).append(";")
            .append(cust.getLogin()).append(";")
            .append(cust.getLang()).append(";")
            .append(StringUtils.replace(cust.getNote(), "\n", " , "))
            .append("\n")
            ;
        }
        exportToCSV(sb, "rep_customer_profiles.csv", response);
	}

	// The persistent-customers form presets 744 hours, a count of 10 and an interval of 120, and
	// uses PersistentReport so the count can be bound from the form.
	@RequestMapping(method=RequestMethod.GET, value="/rep_customer_persistent")
	public String customerPersistent(ModelMap model) {
	    PersistentReport report = new PersistentReport();
	    report.setPeriod(31*24);
	    report.setCount(10);
	    report.setInterval(120);
	    
	    model.addAttribute("report", report);
	    model.addAttribute("sites", getSites());
	    model.addAttribute("bclient", getActiveClient());
	    return "rep_customer_persistent";
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_customer_persistent")
	public String customerPersistentData(ModelMap model, @ModelAttribute PersistentReport report) {
	    try {
	        setReportPeriod(report);
            WebInterfaceUser principal = getWebInterfaceUser();
	        Collection<String> sites = getSelectedSites(report.getSite());
	        // The hide flag is passed into the manager here, rather than applied to the results
	        // afterwards as in the profiles CSV.
	        model.addAttribute("data", sessionManager.getPersistentCustomers(report.getStartDate(), 
	                report.getEndDate(), sites, report.getInterval(), report.getCount(), principal.isHideMacTel()));
	    } catch (WnamException e) {
	        model.addAttribute("error", e.getMessage());
	        report.setType(null);
	    }
	    model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_customer_persistent";
	}

    // Adds a count field to the traffic report form so Spring can bind it in the
    // persistent-customers handlers. It defaults to 10 even when the form leaves it out.
    public static class PersistentReport extends TrafficReport {
        private int count = 10;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
    
    // Preselects the first of the user's sites when there are any, because the cross-site POST
    // compares everything against a single chosen site.
    @RequestMapping(method=RequestMethod.GET, value="/rep_site_cross")
    public String crossSiteReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        Collection<Site> sites = getSites();
        if (!sites.isEmpty())
            report.setSite(sites.iterator().next().getId());
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("sites", sites);
        model.addAttribute("bclient", getActiveClient());

        return "rep_site_cross";
    }
    
    @RequestMapping(method=RequestMethod.POST, value="/rep_site_cross")
    public String crossSiteReport(ModelMap model, @ModelAttribute TrafficReport report) {
        try {
            setReportPeriod(report);
            Map<String, SiteCrossInfo> crossSites = sessionManager.getCrossSites(report.getStartDate(), report.getEndDate(), 
                    report.getSite(), sitesByUser());
            // The chosen site is taken out of the map and shown on its own, leaving only the other
            // sites in data. If the map has no entry for it, selectedSite is null.
            model.addAttribute("selectedSite", crossSites.remove(report.getSite()));
            model.addAttribute("data", crossSites.values());
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());

        return "rep_site_cross";    
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/rep_lang")
    public String langsReport(ModelMap model) {
        TrafficReport report = new TrafficReport();
        report.setPeriod(12);
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_lang";
    }

    @RequestMapping(method=RequestMethod.POST, value="/rep_lang")
    public String langReportData(ModelMap model, @ModelAttribute TrafficReport report) {
        try {
            setReportPeriod(report);
            model.addAttribute("data", sessionManager.getCustomerLangs(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser()));
        } catch (WnamException e) {
            model.addAttribute("error", e.getMessage());
            report.setType(null);
        }
        model.addAttribute("report", report);
        model.addAttribute("sites", getSites());
        model.addAttribute("bclient", getActiveClient());
        return "rep_lang";
    }
    
    @RequestMapping(method=RequestMethod.GET, value="/rep_counters")
    public String countersReport(ModelMap model) {
        // The counters page starts at the current time in epoch milliseconds until a date is
        // posted.
        model.addAttribute("startTime", System.currentTimeMillis());
        model.addAttribute("bclient", getActiveClient());
        return "rep_counters";
    }

    // Shows counters at one moment: the posted date or, when none is given, now. A date that fails
    // to parse escapes as a ParseException instead of becoming a page error.
    @RequestMapping(method=RequestMethod.POST, value="/rep_counters")
    public String countersReport(ModelMap model, @RequestParam(required=false) String startDate) throws ParseException, WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        Date time = new Date();
        if(startDate!=null && !startDate.isEmpty()) {
            // A 16-character value has no seconds, so ":00" is added before parsing it with the
            // date-time format.
            if(startDate.length()==16) {
                startDate+=":00";
            }
            time = DateUtils.getDateTimeFormat().parse(startDate);
        }
        // Admins pass null instead of a site list; every other user is limited to their own sites.
        Collection<String> sites = principal.isAdmin()?null:sitesByUser();
        model.addAttribute("data", counterManager.getReport(time, sites));
        model.addAttribute("startTime", time.getTime());
        model.addAttribute("bclient", getActiveClient());
        return "rep_counters";
    }

    // Exports the day's counters as CSV. Each row starts with its period, then has three columns
    // per counter type: Total, Max and Avg.
    @RequestMapping(method=RequestMethod.GET, value="/rep_counters/csv")
    public void countersReportCsv(HttpServletResponse response, @RequestParam(required=false) String startDate) throws Exception {
        WebInterfaceUser principal = getWebInterfaceUser();
        Date time = new Date();
        if(startDate!=null && !startDate.isEmpty()) {
            if(startDate.length()==16) {
                startDate+=":00";
            }
            time = DateUtils.getDateTimeFormat().parse(startDate);
        }
        Collection<CounterByType> counters = counterManager.getDayReport(time, principal.isAdmin()?null:sitesByUser());
        StringBuilder sb = new StringBuilder();
        sb.append("Начало периода;").append(DateUtils.getDateTimeFormat().format(time)).append("\n");
        sb.append("Период");
        // The header is built by walking CounterType.values(), and the rows below walk it in the
        // same order, so the columns line up.
        for(CounterType counterType : CounterType.values()) {
            sb.append(";").append(counterType.name()).append("_Total");
            sb.append(";").append(counterType.name()).append("_Max");
            sb.append(";").append(counterType.name()).append("_Avg");
        }
        sb.append("\n");
        for(CounterByType ct : counters) {
            sb.append(ct.getPeriod());
            for(CounterType counterType : CounterType.values()) {
                // The value arrays are indexed by CounterType ordinal. Each must hold one entry
                // per type, in enum order, for the right value to land under its header.
                sb.append(";").append(ct.getValuesT()[counterType.ordinal()]);
                sb.append(";").append(ct.getValuesM()[counterType.ordinal()]);
                sb.append(";").append(ct.getValuesA()[counterType.ordinal()]);
            }
            sb.append("\n");
        }
        exportToCSV(sb, "rep_counters_raw.csv", response);
    }
    
}
