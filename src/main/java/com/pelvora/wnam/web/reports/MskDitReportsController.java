/*
 * Spring MVC controller under /wnam that serves a set of Wi-Fi usage reports: customer counts,
 * authentications, session lengths, traffic volume and speed, per-AP availability, a consolidated
 * table and two site maps. Reports with a chart follow three steps. A GET renders the empty form.
 * A POST computes the data, fills the model and stores a rendered BufferedImage in the HTTP
 * session under a report-specific key. A GET on that report's images/chart.png then streams the
 * stored image as PNG. A GET with a format path segment recomputes the data from query parameters,
 * builds a variables map and a data-source map, and lets reportService turn them into a
 * downloadable file. The inherited base controller supplies period resolution, site lists,
 * siteManager, reportService and the plot colours, strokes and sizes.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.documents.Units;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.manager.stat.ApStatManager;
import com.pelvora.wnam.reports.ApAvailabilityCount;
import com.pelvora.wnam.reports.ApCustomerCount;
import com.pelvora.wnam.reports.ApTraffic;
import com.pelvora.wnam.reports.ApTrafficReport;
import com.pelvora.wnam.reports.CustomerAuthInfo;
import com.pelvora.wnam.reports.MskDitConsolidatedItem;
import com.pelvora.wnam.reports.RangeTrafficInfo;
import com.pelvora.wnam.reports.ReportLabels;
import com.pelvora.wnam.reports.TimeTrafficInfo;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.services.StatisticService;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import jdbreport.model.ReportException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class MskDitReportsController extends BaseReportController {
	/**
	 * Map API key constant placed into the model of both map pages under yandexmaps_api_key.
	 */
	private static final String YANDEXMAPS_API_KEY = "YOUR_YANDEX_MAPS_API_KEY";
    /**
     * Supplies the session-based datasets used here: customer counts, per-bucket traffic series,
     * per-AP traffic, session-length buckets and the consolidated table.
     */
    @Autowired private SessionReportManager sessionManager;
    /**
     * Used only by the AP map page, for current active counts keyed by site id.
     */
    @Autowired private StatisticService statisticService;
    /**
     * Resolves an AP MAC to its site in the availability report and lists APs for the speed-by-AP
     * form.
     */
    @Autowired private WirelessAccessPointManager wapManager;
    /**
     * Reads stored AP status statistics for the availability report and for its per-AP detail
     * endpoint.
     */
    @Autowired private ApStatManager apStatManager;
    
    /**
     * Renders the empty customer report form: a fresh TrafficReport preset to period 12, the
     * active client and the selectable sites. Nothing is queried or charted until the form is
     * posted.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_cust")
	public String getDitCust(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_cust";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_cust")
	public String getDitCustData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws ParseException, WnamException {
		SecurityUtils.getPrincipal();
		try {
			// Runs first because the query below reads start and end dates from the report. A
			// ParseException from here is not caught, unlike WnamException.
			setReportPeriod(report);
			// The form interval is in minutes and 60000L turns it into a long bucket width in
			// milliseconds. For example, an interval of 15 gives 900000 ms buckets.
			CustomerAuthInfo data = sessionManager.getCustomerAuth(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 
					60000L * report.getInterval());
			// The chart is kept in the HTTP session so that /rep_dit_cust/images/chart.png can
			// serve it on the page's next request. It reflects the last successful post in this
			// session, so two tabs sharing a session see the same image.
			request.getSession().setAttribute("rep_dit_cust_chart", createDitCustImage(data.getItems()));
			model.addAttribute("newCustomers", data.getNewCustomers());
			model.addAttribute("oldCustomers", data.getOldCustomers());
			model.addAttribute("uniqueCustomers", data.getUniqCustomers());
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_cust";
	}
	
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_cust/{format}")
    public ResponseEntity<byte[]> getDitCustToFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
    	// Unlike several other exports here, this one calls checkLoadPermission on the web user
    	// before any data is read.
    	WebInterfaceUser principal = getWebInterfaceUser();
    	checkLoadPermission(principal);
    	
		// The export does not read the chart stored in the session. It recomputes everything from
		// the query parameters, so the file is independent of any earlier post.
		setReportPeriod(report);
		
        CustomerAuthInfo data = sessionManager.getCustomerAuth(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
        		60000L * report.getInterval());
        	
        String language = getLanguage(request);
		// dsMap stays empty here. The template gets only scalar totals, labels, the report and the
		// chart image through vars.
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
					
		vars.put("newCustomers", data.getNewCustomers());
		vars.put("oldCustomers", data.getOldCustomers());
		vars.put("uniqueCustomers", data.getUniqCustomers());
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		// Builds a second chart for the file. It is the same image the POST would store, but drawn
		// from this request's data.
		vars.put("chart", createDitCustImage(data.getItems()));
		
		// A site value of "0" means all sites and is labelled with the localized reports.all text.
		// Otherwise the label is the site id plus address, or an empty string when the site is no
		// longer found.
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		// reportService renders the named template in the requested format. The content type comes
		// from the same format, and the attachment filename is the report name plus the format as
		// extension.
		byte[] bytes = reportService.generateReport("rep_dit_cust", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_cust." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * Serves the chart stored by the matching POST. It answers 404 when nothing is stored, for
	 * example before the first post or when the post failed before reaching setAttribute.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_cust/images/chart.png")
	public ResponseEntity<byte[]> getDitCustChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_cust_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		// The PNG is encoded into memory first, so the whole byte array can be returned with an
		// explicit image/png content type.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Draws a three-line category chart of new, known and unique customers per time bucket. It is
	 * shared by the plain and by-phone customer reports.
	 */
	private BufferedImage createDitCustImage(List<CustomerAuthInfo.CustomerAuth> list) {
		// Rows are series (0 new, 1 known, 2 unique) and columns are time buckets, which is the
		// layout DatasetUtils.createCategoryDataset expects.
		double[][] data = new double[3][list.size()];
    	Comparable<DateLabel>[] labels = new DateLabel[list.size()];
    	// The interval is the span from the first to the last bucket. With zero or one bucket it
    	// stays 0, so the formatter picks the time-only pattern.
    	long interval = 0;
    	if (list.size() > 1) {
    		interval = (list.get(list.size() - 1).getTime() - list.get(0).getTime());
    	}
    	// For 24 buckets over one day, the formatter gets mod 2 and pattern HH:mm, so the
    	// formatter blanks every second index.
    	DateLabelFormatter format = new DateLabelFormatter(interval, list.size());
    	long maxValue = 0;
    	for (int i = 0; i < list.size(); i++) {
    		CustomerAuthInfo.CustomerAuth t = list.get(i);
    		data[0][i] = t.getNewCustomers();
    		data[1][i] = t.getOldCustomers();
    		data[2][i] = t.getUniqCustomers();
    		// Each label is given the shared formatter and its index, so the formatter can thin
    		// crowded axis labels by position.
    		labels[i] = new DateLabel(format, t.getTime(), i);
    		// The axis top is taken from the unique-customer values only.
    		maxValue = Math.max(maxValue, t.getUniqCustomers());
    	}
    	
    	// The series names must stay in the same order as the data rows 0..2, because the renderer
    	// below assigns colours by series index.
    	CategoryDataset dataset = DatasetUtils.createCategoryDataset(new String[]{ "новые", "известные", "уникальные" }, labels, data);
    	JFreeChart chart = ChartFactory.createLineChart (
				"","Период","Количество", dataset, PlotOrientation.VERTICAL, true, false, false);  
		
    	CategoryPlot plot = chart.getCategoryPlot();
		// A new renderer replaces the chart default, so the base controller's plot colours and
		// strokes apply to series 0, 1 and 2.
		LineAndShapeRenderer renderer = new LineAndShapeRenderer();
		renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesStroke(0, plot_stroke1);
		renderer.setSeriesPaint(1, plot_color2);
		renderer.setSeriesStroke(1, plot_stroke2);
		renderer.setSeriesPaint(2, plot_color3);
		renderer.setSeriesStroke(2, plot_stroke3);
		renderer.setDefaultShapesVisible(true);
		
		plot.setRenderer(renderer);
		plot.setOutlinePaint(null);	
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint (Color.lightGray);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinesVisible(true);
		
		// Moves the count axis to the right-hand side of the vertical plot.
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// Adds 5% headroom above the largest value, with a floor of 1 so an empty or all-zero
		// dataset still gets a valid range. A peak of 200 gives an axis from 0 to 210.
		axis.setRange(0, Math.max(1, maxValue * 1.05));	
		
		CategoryAxis domain = plot.getDomainAxis();
		// Allows each category label as many lines as there are buckets, and a width of up to ten
		// category widths, so long date labels wrap instead of being cut short.
		domain.setMaximumCategoryLabelLines(list.size());
		domain.setMaximumCategoryLabelWidthRatio(10.0f);
		
		chart.getLegend().setFrame(BlockBorder.NONE);
		
		// The output size comes from the plot_chart_x and plot_chart_y settings shared by every
		// chart in this controller.
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
	
	/**
	 * Empty form for the by-phone variant of the customer report, with the same defaults as the
	 * plain customer form.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_custbyphone")
	public String getDitCustByPhone(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_dit_custbyphone";
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_custbyphone")
	public String getDitCustByPhoneData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			// Same flow as the plain customer report, but the counts come from
			// getCustomerByPhoneAuth.
			CustomerAuthInfo data = sessionManager.getCustomerByPhoneAuth(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
					60000L * report.getInterval());
			// Uses its own session key, so this report and the plain customer report never
			// overwrite each other's stored chart.
			request.getSession().setAttribute("rep_dit_custbyphone_chart", createDitCustImage(data.getItems()));
			model.addAttribute("newCustomers", data.getNewCustomers());
			model.addAttribute("oldCustomers", data.getOldCustomers());
			model.addAttribute("uniqueCustomers", data.getUniqCustomers());
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}  
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_custbyphone";
	}
	
	/**
	 * Export for the by-phone report. Like the plain customer export, it checks load permission
	 * before querying.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_custbyphone/{format}")
	public ResponseEntity<byte[]> getDitCustByPhoneFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		WebInterfaceUser principal = getWebInterfaceUser();
    	checkLoadPermission(principal);
    	
		setReportPeriod(report);
		
        CustomerAuthInfo data = sessionManager.getCustomerByPhoneAuth(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
        		60000L * report.getInterval());
        	
        String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
					
		vars.put("newCustomers", data.getNewCustomers());
		vars.put("oldCustomers", data.getOldCustomers());
		vars.put("uniqueCustomers", data.getUniqCustomers());
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		vars.put("chart", createDitCustImage(data.getItems()));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_custbyphone", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_custbyphone." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Serves the by-phone chart from its own session key, or 404 when none is stored.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_custbyphone/images/chart.png")
	public ResponseEntity<byte[]> getDitCustByPhoneChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_custbyphone_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
    /**
     * Empty form for the customers-per-AP table report.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_custbyap")
    public String getDitCustByAp(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_custbyap";
	}
    
    /**
     * Produces a table only, with no chart. The rows from getCustomersByAp go straight into the
     * model.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/rep_dit_custbyap")
	  public String getDitCustByApData(ModelMap model,
			  @ModelAttribute TrafficReport report) throws Exception {
    	SecurityUtils.getPrincipal();
    	try {
    		setReportPeriod(report);
    		List<ApCustomerCount> data = sessionManager.getCustomersByAp(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
    		model.addAttribute("data", data);
    	} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
    	model.addAttribute("report", report);
    	model.addAttribute("bclient", getActiveClient());
    	model.addAttribute("sites", getSites());
    	// The percentage bar colour is read from the plot_color1 property, with a fixed fallback
    	// when the property is unset.
    	model.addAttribute("percent_color", environment.getProperty("plot_color1", "f5a35b"));
    	return "rep_dit_custbyap";
    }
    
    /**
     * Export of the customers-per-AP table. The row list is passed in dsMap under data, so the
     * template can iterate it as a data source.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_custbyap/{format}")
	public ResponseEntity<byte[]> getDitCustByApFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
    	getWebInterfaceUser();
    	setReportPeriod(report);
		List<ApCustomerCount> data = sessionManager.getCustomersByAp(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
		String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("data", data);
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		vars.put("percent_color", environment.getProperty("plot_color1", "f5a35b"));
		
		byte[] bytes = reportService.generateReport("rep_dit_custbyap", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_custbyap." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
    
    /**
     * Empty form for the authentication and authorization report.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_aa")
    public String getDitAa(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
    	model.addAttribute("bclient", getActiveClient());
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		return "rep_dit_aa";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_aa")
	public String getDitAaData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			// Passes 0 as the bucket width rather than the form's interval.
			CustomerAuthInfo data = sessionManager.getCustomerAuthAuthorized(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
					0);
			// Only the chart goes to the model side for this report. There are no scalar totals;
			// the totals appear inside the chart legend instead.
			request.getSession().setAttribute("rep_dit_aa_chart", createDitAaImage(data));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}  
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_aa";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_aa/images/chart.png")
	public ResponseEntity<byte[]> getDitAaChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_aa_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
    
	/**
	 * Export that redraws the authentication chart from the query parameters and embeds it in the
	 * file.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_aa/{format}")
    public ResponseEntity<byte[]> getDitAaFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
    	getWebInterfaceUser();
		setReportPeriod(report);
		CustomerAuthInfo data = sessionManager.getCustomerAuthAuthorized(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 0);
        String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		vars.put("chart", createDitAaImage(data));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_aa", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_aa." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * Draws a stacked bar chart: new and old counts per bucket, one bar per bucket. The overall
	 * totals are appended to the legend names.
	 */
	private BufferedImage createDitAaImage(CustomerAuthInfo custAuth) {
		List<CustomerAuthInfo.CustomerAuth> list = custAuth.getItems();
		double[][] data = new double[2][list.size()];
    	Comparable<?>[] labels = new Comparable<?>[list.size()];
    	long interval = 0;
    	if (list.size() > 1) {
    		interval = list.get(list.size() - 1).getTime() - list.get(0).getTime();
    	}
    	DateLabelFormatter format = new DateLabelFormatter(interval, list.size());
    	long maxValue = 0;
    	for (int i = 0; i < list.size(); i++) {
    		CustomerAuthInfo.CustomerAuth t = list.get(i);
    		data[0][i] = t.getNewCustomers();
    		data[1][i] = t.getOldCustomers();
    		labels[i] = new DateLabel(format, t.getTime(), i);
    		// The axis top uses the sum of both values, because stacked bars reach the combined
    		// height. For a bucket with 30 and 50, the bar top is 80 and the axis goes to 84.
    		maxValue = Math.max(maxValue, t.getNewCustomers() + t.getOldCustomers());
    	}
    	
    	// The legend names append custAuth's overall new and old totals. The trailing spaces on
    	// the first name put a gap between the two legend entries.
    	CategoryDataset dataset = DatasetUtils.createCategoryDataset(new String[]{ "Aутентификации " + custAuth.getNewCustomers() + "   ", "Aвторизации " + custAuth.getOldCustomers() }, labels, data);
    	JFreeChart chart = ChartFactory.createStackedBarChart(
				"","Период","Количество", dataset, PlotOrientation.VERTICAL, true, false, false);  
		
    	CategoryPlot plot = chart.getCategoryPlot();
    	GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
		renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesPaint(1, plot_color2);
		// Each bar segment shows its value as a label, drawn with the flat painter rather than a
		// gradient.
		renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setDefaultItemLabelsVisible(true);
        renderer.setBarPainter(new StandardBarPainter());
		
		plot.setRenderer(renderer);
		plot.setOutlinePaint(null);	
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint (Color.lightGray);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinesVisible(true);
		
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		axis.setRange(0, Math.max(1, maxValue * 1.05));	
		
		chart.getLegend().setFrame(BlockBorder.NONE);
		// Moves the legend above the plot and enlarges its font to 16 points, keeping the original
		// family and style.
		chart.getLegend().setPosition(RectangleEdge.TOP);
        Font f = chart.getLegend().getItemFont();
		chart.getLegend().setItemFont(new Font(f.getName(), f.getStyle(), 16));
		
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
	
	/**
	 * Empty form for the session length distribution report.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_sesslength")
    public String getDitSessLength(ModelMap model, HttpServletRequest request) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	// Clears any chart left from an earlier post. Otherwise the chart endpoint would still serve it.
    	request.getSession().removeAttribute("rep_dit_sesslength_chart");
    	model.addAttribute("report", report);
    	model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_sesslength";
	}

	/**
	 * Builds a bar chart of how many sessions fall into each length range for the chosen period
	 * and sites.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_sesslength")
	public String getDitSessLengthData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			List<RangeTrafficInfo> data = sessionManager.getSessionsDistribution(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
			request.getSession().setAttribute("rep_dit_sesslength_chart", createDitSessLengthImage(data));
        } catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_sesslength";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_sesslength/images/chart.png")
	public ResponseEntity<byte[]> getDitSessLengthChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_sesslength_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_sesslength/{format}")
	public ResponseEntity<byte[]> getDitSessLengthFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
    	getWebInterfaceUser();
    	setReportPeriod(report);
		// The export builds its chart from this request's parameters, so the picture matches
		// the period and site labels in the file.
		List<RangeTrafficInfo> data = sessionManager.getSessionsDistribution(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
		BufferedImage chart = createDitSessLengthImage(data);
        String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		vars.put("chart", chart);
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_sesslength", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_sesslength." + format);
		return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * One bar per range bucket. The value is the bucket's user count and the category is its
	 * period range label.
	 */
	private BufferedImage createDitSessLengthImage(List<RangeTrafficInfo> list) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (RangeTrafficInfo t : list) {
			// DefaultCategoryDataset.setValue replaces an existing value, so two rows with the
			// same range label leave only the later count.
			dataset.setValue(t.getUsers(), "", t.getPeriod_range());
		}
		
		// The legend is turned off because there is a single unnamed series.
		JFreeChart chart = ChartFactory.createBarChart(
    			"","","Сессии", dataset, PlotOrientation.VERTICAL, false, false, false);  
		
    	CategoryPlot plot = chart.getCategoryPlot();  
    	BarRenderer renderer = new BarRenderer();
		renderer.setShadowVisible(false);
		renderer.setSeriesPaint(0, plot_color2);
		renderer.setBarPainter(new StandardBarPainter());
		plot.setRenderer(renderer);
		
		plot.setOutlinePaint(null);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint (Color.lightGray);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinesVisible(true);
		
		CategoryAxis domain = plot.getDomainAxis();
		// Range labels are tilted 45 degrees so that many buckets fit under the bars.
		domain.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		// Integer tick units keep the session-count axis from showing fractional steps.
		axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
	
	/**
	 * Customer map page, answering both GET and POST. For each site with coordinates it counts
	 * unique customers and APs with traffic, then centres the map on the mean position of those
	 * sites.
	 */
	@RequestMapping(method = {RequestMethod.GET,RequestMethod.POST}, value = "/rep_dit_mapcust")
	public String rep_dit_mapcustG(ModelMap model, @ModelAttribute TrafficReport report, HttpServletRequest request) {
	  	try {
	  		model.addAttribute("yandexmaps_api_key", YANDEXMAPS_API_KEY);
	  		// Markers come from every site in siteManager, while the form's site list comes from
	  		// getSites.
	  		Collection<Site> sites = siteManager.findAll();
			model.addAttribute("sites", getSites());

	  		// A GET ignores any bound parameters and starts from a fresh report preset to period
	  		// 3. A POST keeps the submitted report.
	  		if ("GET".equals(request.getMethod())) {
		  		report = new TrafficReport();
		  		report.setPeriod(3);
	  		}
	  		setReportPeriod(report);
		  	model.addAttribute("report", report);
	  	
	  		// Fallback centre, used only when no site contributes a position.
	  		double cx = 55.752113, cy = 37.620226;

	  		boolean nodata = true;
	  		int j = 0, c_active = 0, c_ap_active = 0;
	  		List<SiteApInfo> sitesNumCust = new LinkedList<>();
		  	for (Site site : sites) {
		  		// Skips sites without coordinates and sites whose latitude or longitude is the
		  		// exact string "0".
		  		if ((site.getCoordinates() != null) && !"0".equals(site.getCoordinates().getLatitude()) && !"0".equals(site.getCoordinates().getLongitude())) {
		  			// Both queries pass null for the site list, so they are scoped by this site id
		  			// alone. They run before the numeric check below.
		  			int i = sessionManager.getUniqueCustomerSessions(report.getStartDate(), report.getEndDate(), site.getId(), null).size();
		  			int apCount = sessionManager.getTrafficByAp(report.getStartDate(), report.getEndDate(), site.getId(), null).size();
		  			SiteApInfo sap = new SiteApInfo();
		
		  			double x = Utils.parseDouble(site.getCoordinates().getLatitude());
		  			double y = Utils.parseDouble(site.getCoordinates().getLongitude());
		  			// A coordinate that parses to 0 also excludes the site, so it adds nothing to
		  			// the centre, the totals or the marker list.
		  			if ((x != 0) && (y != 0)) {
			  			// The first contributing site replaces the fallback instead of being added
			  			// to it. That keeps the fallback out of the mean.
			  			if (nodata) {
			  				cx = x;
			  				cy = y;
			  				nodata = false;
			  			}
			  			else {
			  				cx += x;
			  				cy += y;
			  			}
			  			j++;
			  			sap.setX(x);
			  			sap.setY(y);
			  			sap.setAddress(site.getAddress());
			  			sap.setActive(i);
			  			c_active += i;
			  			sap.setAp_active(apCount);
			  			c_ap_active += apCount;
			  			sitesNumCust.add(sap);
		  			}
		  		}
		  	}
		  	// Divides only when at least one site contributed. Sites at (10, 20) and (12, 24) give
		  	// a centre of (11, 22).
		  	if (!nodata) {
		  		cx = cx / (double)j;
		  		cy = cy / (double)j;
		  	}
		  	model.addAttribute("center_x", cx);
		  	model.addAttribute("center_y", cy);
		  	model.addAttribute("c_active", c_active);
		  	model.addAttribute("c_ap_active", c_ap_active);
		  	model.addAttribute("sitesNumCust", sitesNumCust);
	  	}
	  	catch(Exception x) {
	  		x.printStackTrace();
	  		model.addAttribute("error", x.getMessage());
	  		model.addAttribute("report", report);
	  	}
		return "rep_dit_mapcust";
	}
	
	/**
	 * Empty form for the total traffic volume report. Any chart left from an earlier post is
	 * removed from the session so it is not served again.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_all")
	public String getDitVolumeAll(ModelMap model, HttpServletRequest request) {
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		request.getSession().removeAttribute("rep_dit_vol_all_chart");
		return "rep_dit_vol_all";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_vol_all")
	public String getDitVolumeAllData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		String language = getLanguage(request);
		try {
			setReportPeriod(report);
			// Every row is set to MB, so the chart's per-unit getters return megabytes. The totals
			// below are summed from the raw values instead.
			Units unit = Units.MB;
			List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), 
					report.getSite(), sitesByUser(), 60000L * report.getInterval());
			data.forEach(t -> t.setUnit(unit));
			long received = 0;
			long sent = 0;
			// The totals are summed over all buckets before any conversion.
			for (TimeTrafficInfo t: data) {
				received += t.getReceived();
				sent += t.getSent();
			}
			request.getSession().setAttribute("rep_dit_vol_all_chart", createDitVolumeAllImage(data, language, unit));
			// Despite their names, maxReceived and maxSent hold the period totals, converted by
			// Units.GB and rounded to three decimals.
			model.addAttribute("maxReceived", Utils.round(Units.GB.getValue(received), 3));
			model.addAttribute("maxSent", Utils.round(Units.GB.getValue(sent), 3));
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_vol_all";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_all/images/chart.png")
	public ResponseEntity<byte[]> getDitVolumeChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_vol_all_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Export of the volume report. It repeats the POST's unit setup and totals, and adds a
	 * localized unit label built from "units." and the unit.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_all/{format}")
    public ResponseEntity<byte[]> getDitVolumeAllToFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		getWebInterfaceUser();
		Units unit = Units.MB;
		String language = getLanguage(request);
		setReportPeriod(report);
		List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), 
				report.getSite(), sitesByUser(), 60000L * report.getInterval());
		data.forEach(t -> t.setUnit(unit));
		long received = 0;
		long sent = 0;
		for (TimeTrafficInfo t: data) {
			received += t.getReceived();
			sent += t.getSent();
		}
        
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("maxReceived", Utils.round(Units.GB.getValue(received), 3));
		vars.put("maxSent", Utils.round(Units.GB.getValue(sent), 3));
		vars.put("report", report);
		vars.put("labels", new ReportLabels(language));
		vars.put("unitLabel", Messages.getString("units." + unit, language));
		vars.put("chart", createDitVolumeAllImage(data, language, unit));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_vol_all", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_vol_all." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Draws two time series, sent and received, per bucket timestamp. Values come from the
	 * MB-converted getters and the labels come from the messages for lang.
	 */
	private BufferedImage createDitVolumeAllImage(List<TimeTrafficInfo> traffics, String lang, Units unit) {
    	TimeSeries s1 = new TimeSeries(Messages.getString("sessions.sent", lang));
    	TimeSeries s2 = new TimeSeries(Messages.getString("sessions.received", lang));
    	
    	long maxTraffic = 0;
    	for (TimeTrafficInfo t: traffics) {
    		// Each bucket becomes a FixedMillisecond period. TimeSeries.add throws a
    		// SeriesException if two rows share the same timestamp.
    		RegularTimePeriod time = new FixedMillisecond(t.getTime());
			s1.add(time, t.getSentUnit());
			s2.add(time, t.getReceivedUnit());
			maxTraffic = Math.max(maxTraffic, t.getSentUnit());
			maxTraffic = Math.max(maxTraffic, t.getReceivedUnit());
    	}
    	
    	TimeSeriesCollection dataset = new TimeSeriesCollection();
    	dataset.addSeries(s1);
    	dataset.addSeries(s2);
    	     
    	JFreeChart chart = ChartFactory.createTimeSeriesChart(
    			"", Messages.getString("reports.period", lang), Messages.getString("reports.traffic", lang) + ", " + Messages.getString("units." + unit.name(), lang),
    			dataset, true, false, false); 
    	chart.getLegend().setFrame(BlockBorder.NONE);
    	
    	XYPlot plot = chart.getXYPlot();

    	XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesStroke(0, plot_stroke1);
		renderer.setSeriesPaint(1, plot_color2);
		renderer.setSeriesStroke(1, plot_stroke2);
		renderer.setDefaultShapesVisible(true);
		
		plot.setRenderer(renderer);
		plot.setOutlinePaint(null);	
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint (Color.lightGray);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinesVisible(true);
				
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		// Same 5% headroom with a floor of 1, taken over both series.
		axis.setRange(0, Math.max(1, maxTraffic * 1.05));		
		
    	return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
    
	/**
	 * Empty form for the per-AP traffic table.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_ap")
    public String getDitVolAp(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_dit_vol_ap";
	}
	
	/**
	 * Per-AP traffic table: it totals received and sent across APs, then picks one display unit
	 * for every row.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_vol_ap")
	public String getDitVolApData(ModelMap model,
			@ModelAttribute TrafficReport report) throws Exception {
		WebInterfaceUser principal = SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			List<ApTraffic> data = sessionManager.getTrafficByAp(report.getStartDate(), report.getEndDate(), 
					report.getSite(), sitesByUser());
			long allReceived = 0;
			long allSent = 0;
			for (ApTraffic at : data) {
				allReceived += at.getReceived();
				allSent += at.getSent();
			}
			// The unit with the higher ordinal wins between the two suggestions from calcUnit. The
			// user's own unit replaces it only if the user's has a higher ordinal still.
			Units newUnit1 = calcUnit(allReceived);
			Units newUnit2 = calcUnit(allSent);
			Units unit;
			if (newUnit1.ordinal() > newUnit2.ordinal()) {
				unit = newUnit1;
			} else {
				unit = newUnit2;
			}
			if (principal.getUnit().ordinal() > unit.ordinal()) {
				unit = principal.getUnit();
			}
			// Every row gets the same unit, so the whole table uses one scale.
			for (ApTraffic at : data) {
				at.setUnit(unit);
			}
			model.addAttribute("data", data);
			// The table footer totals are always shown in GB with three decimals, whatever unit
			// the rows use.
			model.addAttribute("allReceived", Utils.round(Units.GB.getValue(allReceived), 3));
			model.addAttribute("allSent", Utils.round(Units.GB.getValue(allSent), 3));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		// Percentage bar colours are read from the plot_color1 and plot_color2 properties, each
		// with a fixed fallback.
		model.addAttribute("percent_color1", environment.getProperty("plot_color1", "f5a35b"));
		model.addAttribute("percent_color2", environment.getProperty("plot_color2", "007fe0"));	
		return "rep_dit_vol_ap";
	}
	
	/**
	 * Export of the per-AP traffic table. It repeats the unit choice from the POST, so a change
	 * there must be made here too.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_ap/{format}")
	public ResponseEntity<byte[]> getDitVolApFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		WebInterfaceUser principal = getWebInterfaceUser();
		setReportPeriod(report);
		List<ApTraffic> data = sessionManager.getTrafficByAp(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser());
		long allReceived = 0;
		long allSent = 0;
		for (ApTraffic at : data) {
			allReceived += at.getReceived();
			allSent += at.getSent();
		}
		Units newUnit1 = calcUnit(allReceived);
		Units newUnit2 = calcUnit(allSent);
		Units unit;
		if (newUnit1.ordinal() > newUnit2.ordinal()) {
			unit = newUnit1;
		} else {
			unit = newUnit2;
		}
		if (principal.getUnit().ordinal() > unit.ordinal()) {
			unit = principal.getUnit();
		}
		for (ApTraffic at : data) {
			at.setUnit(unit);
		}
		String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("data", data);
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		vars.put("allReceived", Utils.round(Units.GB.getValue(allReceived), 3));
		vars.put("allSent", Utils.round(Units.GB.getValue(allSent), 3));
		vars.put("unitLabel", Messages.getString("units." + unit, language));
		if (report.getSite().equals("0"))vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_vol_ap", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_vol_ap." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Empty form for average volume per session. startInterval presets the interval field to 5.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_avg")
	public String getDitVolumeAvg(ModelMap model) {
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("startInterval", "5");
		model.addAttribute("report", report);
		return "rep_dit_vol_avg";
	}
	
	/**
	 * Computes average traffic per session, both overall and per bucket, and draws the averages
	 * together with session counts.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_vol_avg")
	public String getDitVolumeAvgData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			Units unit = Units.MB;
			List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 
					60000L * report.getInterval());
			data.forEach(t -> t.setUnit(unit));
			long received = 0;
			long sent = 0;
			long sessions = 0;
			// The totals are summed from the original values before each bucket is overwritten
			// with its per-session average. Swapping the order would make the totals wrong. A
			// bucket of 600 received over 3 sessions becomes 200, and buckets with 0 sessions keep
			// their raw totals.
			for (TimeTrafficInfo t: data) {
				received += t.getReceived();
				sent += t.getSent();
				sessions += t.getSessions();
				if (t.getSessions() > 0) {
					t.setReceived(Math.round((double)t.getReceived() / t.getSessions()));
					t.setSent(Math.round((double)t.getSent() / t.getSessions()));
				}
			}
			// The overall average uses integer division before the unit conversion and is 0 when
			// there were no sessions. For example, 1500000 received over 4 sessions gives 375000
			// before conversion.
			double avgReceived = sessions > 0 ? Utils.round(unit.getValue(received / sessions), 3) : 0;
			double avgSent = sessions > 0 ? Utils.round(unit.getValue(sent / sessions), 3) : 0;
			// The chart is drawn from the rows already overwritten with per-session values.
			request.getSession().setAttribute("rep_dit_vol_avg_chart", createDitVolumeAvgImage(data));
			model.addAttribute("avgReceived", avgReceived);
			model.addAttribute("avgSent", avgSent);
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		model.addAttribute("startInterval", "5");
		return "rep_dit_vol_avg";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_avg/images/chart.png")
	public ResponseEntity<byte[]> getDitVolumeAvgChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_vol_avg_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Export of the average volume report. It repeats the POST's in-place averaging step for step.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_vol_avg/{format}")
	public ResponseEntity<byte[]> getDitVolumeAvgFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		getWebInterfaceUser();
		setReportPeriod(report);
		Units unit = Units.MB;
		String language = getLanguage(request);
		List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
				60000L * report.getInterval());
		data.forEach(t -> t.setUnit(unit));
		long received = 0;
		long sent = 0;
		long sessions = 0;
		for (TimeTrafficInfo t: data) {
			received += t.getReceived();
			sent += t.getSent();
			sessions += t.getSessions();
			if (t.getSessions() > 0) {
				t.setReceived(Math.round((double)t.getReceived() / t.getSessions()));
				t.setSent(Math.round((double)t.getSent() / t.getSessions()));
			}
		}
		double avgReceived = sessions > 0 ? Utils.round(unit.getValue(received / sessions), 3) : 0;
		double avgSent = sessions > 0 ? Utils.round(unit.getValue(sent / sessions), 3) : 0;
	    
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("avgReceived", avgReceived);
		vars.put("avgSent", avgSent);
		vars.put("report", report);
		vars.put("labels", new ReportLabels(language));
		vars.put("unitLabel", Messages.getString("units." + unit, language));
		vars.put("chart", createDitVolumeAvgImage(data));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_vol_avg", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_vol_avg." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Dual-axis chart: sent and received averages on the left axis, and session counts, labelled
	 * as devices, on a second right axis.
	 */
	private BufferedImage createDitVolumeAvgImage(List<TimeTrafficInfo> traffics) {
		TimeSeries s1 = new TimeSeries("Средний объем исходящего трафика");
    	TimeSeries s2 = new TimeSeries("Средний объем входящего трафика");
    	TimeSeries s3 = new TimeSeries("Устройства");
    	int maxSessions = 0;
    	double maxTraffic = 0;
    	for (TimeTrafficInfo t: traffics) {
    		RegularTimePeriod time = new FixedMillisecond(t.getTime());
			s1.add(time, t.getSentUnit());
			s2.add(time, t.getReceivedUnit());
			maxTraffic = Math.max(maxTraffic, t.getSentUnit());
			maxTraffic = Math.max(maxTraffic, t.getReceivedUnit());
			s3.add(time, t.getSessions());
			maxSessions = Math.max(maxSessions, t.getSessions());
    	}
    	
    	TimeSeriesCollection dataset1 = new TimeSeriesCollection();
    	dataset1.addSeries(s1);
    	dataset1.addSeries(s2);
    	
    	TimeSeriesCollection dataset2 = new TimeSeriesCollection();
    	dataset2.addSeries(s3);
    	   
    	// The chart is created with the traffic dataset only. The session dataset is attached
    	// afterwards as dataset index 1.
    	JFreeChart chart = ChartFactory.createTimeSeriesChart(
    			"","Период","Трафик, МБ", dataset1, true, false, false);
    	
    	chart.setBackgroundPaint(Color.WHITE);
    	chart.getLegend().setFrame(BlockBorder.NONE);
    	
    	XYPlot plot = (XYPlot) chart.getPlot();
    	plot.setDataset(1, dataset2);
    	
    	plot.setOutlinePaint(null);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
    	
    	// The index 0 renderer draws the two traffic series without point shapes, in the first two
    	// plot colours and strokes.
    	XYCardinalSplineRenderer renderer = new XYCardinalSplineRenderer();
    	renderer.setDrawOutlines(true);
    	renderer.setSeriesShapesVisible(0, false);
		renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesStroke(0, plot_stroke1);
		renderer.setSeriesShapesVisible(1, false);
		renderer.setSeriesPaint(1, plot_color2);
		renderer.setSeriesStroke(1, plot_stroke2);
		// A separate renderer for dataset 1 gives the session line its own colour and stroke.
		XYCardinalSplineRenderer renderer2 = new XYCardinalSplineRenderer();
		renderer2.setDrawOutlines(true);
		renderer2.setSeriesShapesVisible(0, false);
		renderer2.setSeriesPaint(0, plot_color3);
		renderer2.setSeriesStroke(0, plot_stroke3);
		
		plot.setRenderer(0, renderer);
		plot.setRenderer(1, renderer2);
		
		NumberAxis yAxis = (NumberAxis)plot.getRangeAxis(0);
		yAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		yAxis.setRange(0, Math.max(1, maxTraffic * 1.05));		
		
		// A second axis is added for counts and dataset 1 is mapped to it, so session counts are
		// scaled on their own axis rather than against traffic.
		plot.setRangeAxis(1, new NumberAxis("Кол-во"));
		NumberAxis yAxis2 = (NumberAxis)plot.getRangeAxis(1);
		yAxis2.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		yAxis2.setRange(0, Math.max(1, maxSessions * 1.05));		
		
		plot.mapDatasetToRangeAxis(0, 0);
		plot.mapDatasetToRangeAxis(1, 1);
		
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
    
	/**
	 * Empty form for the overall speed report. Any stale speed chart is removed from the session.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_all")
	public String getDitSpeedAll(ModelMap model, HttpServletRequest request) {
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		request.getSession().removeAttribute("rep_dit_speed_all_chart");
		return "rep_dit_speed_all";
	}
	
	/**
	 * Converts per-bucket traffic into bandwidth figures in Mbit/s (maximum, average and minimum)
	 * for both directions, and draws a speed chart.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_speed_all")
	public String getDitSpeedAllData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 
					60000L * report.getInterval());
			long received = 0;
			long sent = 0;
			long maxReceived = 0;
			long maxSent = 0;
			long minReceived = 0;
			long minSent = 0;
			double avgReceived = 0;
			double avgSent = 0;
			// The interval defaults to 1 second, so the bandwidth divisions still work when there
			// are no buckets or only one.
			long interval = 1;
			if (data.size() > 0) {
				// The minimums are seeded from the first bucket, since seeding them with 0 would
				// never let a larger minimum through. The maximums start at 0.
				minReceived = data.get(0).getReceived();
				minSent = data.get(0).getSent();
				// The bucket length is the gap between the first two timestamps in seconds. It is
				// applied to every bucket.
				interval = data.size() > 1 ? (data.get(1).getTime() - data.get(0).getTime()) / 1000 : 1;
				// The full span from the first to the last point, in seconds, with a floor of 1.
				long allInterval = Math.max(1, (data.get(data.size() - 1).getTime() - data.get(0).getTime()) / 1000); 
				for (TimeTrafficInfo t : data) {
					received += t.getReceived();
					sent += t.getSent();
					maxReceived = Math.max(maxReceived, t.getReceived());
					minReceived = Math.min(minReceived, t.getReceived());
					maxSent = Math.max(maxSent, t.getSent());
					minSent = Math.min(minSent, t.getSent());
				}
				// The average bucket volume uses integer division. For example, 225000000 over 3
				// buckets gives 75000000 per bucket, which at 300 s is 2.0 Mbit/s.
				avgReceived = Utils.round(getBandwidthMb(received / data.size(), interval), 2);
				avgSent = Utils.round(getBandwidthMb(sent / data.size(), interval), 2);
			}
			// The chart is drawn even when there is no data, giving an empty plot whose axis goes
			// from 0 to 1.
			request.getSession().setAttribute("rep_dit_speed_all_chart", createDitSpeedAllImage(data, interval));
			model.addAttribute("maxReceived", Utils.round(getBandwidthMb(maxReceived, interval), 2));
			model.addAttribute("maxSent", Utils.round(getBandwidthMb(maxSent, interval), 2));
			model.addAttribute("avgReceived", avgReceived);
			model.addAttribute("avgSent", avgSent);
			model.addAttribute("minReceived", Utils.round(getBandwidthMb(minReceived, interval), 2));
			model.addAttribute("minSent", Utils.round(getBandwidthMb(minSent, interval), 2));
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_speed_all";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_all/images/chart.png")
	public ResponseEntity<byte[]> getDitSpeedAllChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_speed_all_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Export of the overall speed report. It repeats the same statistics so the file matches the
	 * page.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_all/{format}")
	public ResponseEntity<byte[]> getDitSpeedAllFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		SecurityUtils.getPrincipal();
		setReportPeriod(report);
		String language = getLanguage(request);
    	List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(), 
    			60000L * report.getInterval());
    	long received = 0;
		long sent = 0;
		long maxReceived = 0;
		long maxSent = 0;
		long minReceived = 0;
		long minSent = 0;
		double avgReceived = 0;
		double avgSent = 0;
		long interval = 1;
		if (data.size() > 0) {
			minReceived = data.get(0).getReceived();
			minSent = data.get(0).getSent();
			interval = data.size() > 1 ? (data.get(1).getTime() - data.get(0).getTime()) / 1000 : 1;
			long allInterval = Math.max(1, (data.get(data.size() - 1).getTime() - data.get(0).getTime()) / 1000);
			for (TimeTrafficInfo t : data) {
				received += t.getReceived();
				sent += t.getSent();
				maxReceived = Math.max(maxReceived, t.getReceived());
				minReceived = Math.min(minReceived, t.getReceived());
				maxSent = Math.max(maxSent, t.getSent());
				minSent = Math.min(minSent, t.getSent());
			}
			avgReceived = Utils.round(getBandwidthMb(received / data.size(), interval), 2);
			avgSent = Utils.round(getBandwidthMb(sent / data.size(), interval), 2);
		}
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("maxReceived", Utils.round(getBandwidthMb(maxReceived, interval), 2));
		vars.put("maxSent", Utils.round(getBandwidthMb(maxSent, interval), 2));
		vars.put("avgReceived", avgReceived);
		vars.put("avgSent", avgSent);
		vars.put("minReceived", Utils.round(getBandwidthMb(minReceived, interval), 2));
		vars.put("minSent", Utils.round(getBandwidthMb(minSent, interval), 2));
		vars.put("report", report);
		vars.put("labels", new ReportLabels(language));
		vars.put("chart", createDitSpeedAllImage(data, interval));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_speed_all", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_speed_all." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Plots each bucket as bandwidth in Mbit/s over the given bucket length, as two area series.
	 */
	private BufferedImage createDitSpeedAllImage(List<TimeTrafficInfo> traffics, long interval) {
    	TimeSeries s1 = new TimeSeries("Исходящий трафик");
    	TimeSeries s2 = new TimeSeries("Входящий трафик");
    	
    	long maxTraffic = 0;
    	for (TimeTrafficInfo t: traffics) {
    		RegularTimePeriod time = new FixedMillisecond(t.getTime());
    		// Values are rounded to whole Mbit/s, so a bucket below 0.5 Mbit/s plots as 0.
    		long sent = Math.round(getBandwidthMb(t.getSent(), interval));
    		long received = Math.round(getBandwidthMb(t.getReceived(), interval));
    		s1.add(time, sent);
			s2.add(time, received);
			maxTraffic = Math.max(maxTraffic, sent);
			maxTraffic = Math.max(maxTraffic, received);
    	}
    	
    	TimeSeriesCollection dataset = new TimeSeriesCollection();
    	dataset.addSeries(s1);
    	dataset.addSeries(s2);
    	     
    	JFreeChart chart = ChartFactory.createTimeSeriesChart(
    			"","Период","Трафик, Мбит/сек", dataset, true, false, false);  
    	chart.getLegend().setFrame(BlockBorder.NONE);
    	
    	XYPlot plot = chart.getXYPlot();
    	XYItemRenderer renderer = new XYAreaRenderer();
        renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesStroke(0, plot_stroke1);
		renderer.setSeriesPaint(1, plot_color2);
		renderer.setSeriesStroke(1, plot_stroke2);

		plot.setRenderer(renderer);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint (Color.lightGray);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinesVisible(true);
				
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		axis.setRange(0, Math.max(1, maxTraffic * 1.05));		
		
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}
	
	/**
	 * Empty form for speed on a single AP. The AP selector is filled from every AP in wapManager.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_ap")
	public String getDitSpeedAp(ModelMap model) {
		ApTrafficReport report = new ApTrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("apList", wapManager.findAll());
		return "rep_dit_speed_ap";
	}
	
	/**
	 * Same statistics as the overall speed report, filtered by the chosen AP MAC. This handler has
	 * no catch, so a WnamException leaves the method instead of going to the model.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_speed_ap")
  public String getDitSpeedApData(ModelMap model,
			@ModelAttribute ApTrafficReport report, HttpServletRequest request) throws ParseException, WnamException {
		SecurityUtils.getPrincipal();
		setReportPeriod(report);
		List<TimeTrafficInfo> data = sessionManager.getApTimeTraffic(report.getStartDate(), report.getEndDate(), report.getApMac(), report.getSite(), sitesByUser(), 
				60000L * report.getInterval());
		long received = 0;
		long sent = 0;
		long maxReceived = 0;
		long maxSent = 0;
		long minReceived = 0;
		long minSent = 0;
		double avgReceived = 0;
		double avgSent = 0;
		long interval = 1;
		if (data.size() > 0) {
			minReceived = data.get(0).getReceived();
			minSent = data.get(0).getSent();
			interval = data.size() > 1 ? (data.get(1).getTime() - data.get(0).getTime()) / 1000 : 1;
			long allInterval = Math.max(1, (data.get(data.size() - 1).getTime() - data.get(0).getTime()) / 1000);
			for (TimeTrafficInfo t : data) {
				received += t.getReceived();
				sent += t.getSent();
				maxReceived = Math.max(maxReceived, t.getReceived());
				minReceived = Math.min(minReceived, t.getReceived());
				maxSent = Math.max(maxSent, t.getSent());
				minSent = Math.min(minSent, t.getSent());
			}
			avgReceived = Utils.round(getBandwidthMb(received / data.size(), interval), 2);
			avgSent = Utils.round(getBandwidthMb(sent / data.size(), interval), 2);
		}
		// Reuses the overall speed chart drawer, storing the image under this report's own session
		// key.
		request.getSession().setAttribute("rep_dit_speed_ap_chart", createDitSpeedAllImage(data, interval));
		model.addAttribute("maxReceived", Utils.round(getBandwidthMb(maxReceived, interval), 2));
		model.addAttribute("maxSent", Utils.round(getBandwidthMb(maxSent, interval), 2));
		model.addAttribute("avgReceived", avgReceived);
		model.addAttribute("avgSent", avgSent);
		model.addAttribute("minReceived", Utils.round(getBandwidthMb(minReceived, interval), 2));
		model.addAttribute("minSent", Utils.round(getBandwidthMb(minSent, interval), 2));
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		model.addAttribute("apList", wapManager.findAll());
		return "rep_dit_speed_ap";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_ap/images/chart.png")
	public ResponseEntity<byte[]> getDitSpeedApChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_speed_ap_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Empty form for average speed per session.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_avg")
	public String getDitSpeedAvg(ModelMap model) {
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_dit_speed_avg";
	}

	/**
	 * Computes the average bandwidth per session over the whole span and draws per-bucket speeds
	 * with session counts.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_speed_avg")
	public String getDitSpeedAvgData(ModelMap model,
			@ModelAttribute TrafficReport report, HttpServletRequest request) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(), sitesByUser(),
					60000L * report.getInterval());
			long received = 0;
			long sent = 0;
			long sessions = 0;
			long interval = 1;
			long allInterval = 1;
			for (TimeTrafficInfo t: data) {
				received += t.getReceived();
				sent += t.getSent();
				sessions += t.getSessions();
			}
			// Both spans are measured only when there are at least two buckets; otherwise each
			// stays 1 second.
			if (data.size() > 1) {
				interval = (data.get(1).getTime() - data.get(0).getTime()) / 1000;
				allInterval = (data.get(data.size() - 1).getTime() - data.get(0).getTime()) / 1000;
			}
			// Total kbit/s over the whole span, divided by the session count. For example, 3750000
			// bytes over 3000 s is 10 kbit/s, which with 5 sessions gives 2.0.
			double avgReceived = sessions > 0 ? Utils.round(getBandwidthKb(received, allInterval) / sessions, 3) : 0;
			double avgSent = sessions > 0 ? Utils.round(getBandwidthKb(sent, allInterval) / sessions, 3) : 0;
			request.getSession().setAttribute("rep_dit_speed_avg_chart", createDitSpeedAvgImage(data, interval));
			model.addAttribute("avgReceived", avgReceived);
			model.addAttribute("avgSent", avgSent);
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_speed_avg";
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_avg/images/chart.png")
	public ResponseEntity<byte[]> getDitSpeedAvgChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_dit_speed_avg_chart");
		
		if (chart == null) return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        
        return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Export of the average speed report. It repeats the POST's span and average logic.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_speed_avg/{format}")
	public ResponseEntity<byte[]> getDitSpeedAvgFile(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {	        	
		getWebInterfaceUser();
		setReportPeriod(report);
		String language = getLanguage(request);
		List<TimeTrafficInfo> data = sessionManager.getTimeTraffic(report.getStartDate(), report.getEndDate(), report.getSite(),
				sitesByUser(), 60000L * report.getInterval());
		long received = 0;
		long sent = 0;
		long sessions = 0;
		long interval = 1;
		long allInterval = 1;
		for (TimeTrafficInfo t: data) {
			received += t.getReceived();
			sent += t.getSent();
			sessions += t.getSessions();
		}
		if (data.size() > 1) {
			interval = (data.get(1).getTime() - data.get(0).getTime()) / 1000;
			allInterval = (data.get(data.size() - 1).getTime() - data.get(0).getTime()) / 1000;
		}
		double avgReceived = sessions > 0 ? Utils.round(getBandwidthKb(received, allInterval) / sessions, 3) : 0;
		double avgSent = sessions > 0 ? Utils.round(getBandwidthKb(sent, allInterval) / sessions, 3) : 0;
	    
		Map<String, Object> dsMap = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("avgReceived", avgReceived);
		vars.put("avgSent", avgSent);
		vars.put("report", report);
		vars.put("labels", new ReportLabels(language));
		vars.put("chart", createDitSpeedAvgImage(data, interval));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_speed_avg", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_speed_avg." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Dual-axis chart of per-session speed in kbit/s per bucket, with session counts on a
	 * right-hand axis.
	 */
	private BufferedImage createDitSpeedAvgImage(List<TimeTrafficInfo> traffics, long interval) {
		TimeSeries s1 = new TimeSeries("Средняя скорость исходящего трафика (Кбит/сек)");
    	TimeSeries s2 = new TimeSeries("Средняя скорость входящего трафика (Кбит/сек)");
    	TimeSeries s3 = new TimeSeries("Устройства");
    	int maxSessions = 0;
    	double maxTraffic = 0;
    	for (TimeTrafficInfo t: traffics) {
    		RegularTimePeriod time = new FixedMillisecond(t.getTime());
    		// Rounds the bucket's kbit/s, then divides it as an integer by the session count. For
    		// example, 3750000 bytes over 300 s is 100 kbit/s, which over 3 sessions plots as 33.
    		// Buckets without sessions plot 0.
    		long sent = t.getSessions() > 0 ? Math.round(getBandwidthKb(t.getSent(), interval)) / t.getSessions() : 0;
    		long received = t.getSessions() > 0 ? Math.round(getBandwidthKb(t.getReceived(), interval)) / t.getSessions() : 0;
			s1.add(time, sent);
			s2.add(time, received);
			maxTraffic = Math.max(maxTraffic, sent);
			maxTraffic = Math.max(maxTraffic, received);
			s3.add(time, t.getSessions());
			maxSessions = Math.max(maxSessions, t.getSessions());
    	}
    	
    	TimeSeriesCollection dataset1 = new TimeSeriesCollection();
    	dataset1.addSeries(s1);
    	dataset1.addSeries(s2);
    	
    	TimeSeriesCollection dataset2 = new TimeSeriesCollection();
    	dataset2.addSeries(s3);
    	   
    	JFreeChart chart = ChartFactory.createTimeSeriesChart(
    			"","Период","Трафик, Кбит/сек", dataset1, true, false, false);
    	
    	chart.setBackgroundPaint(Color.WHITE);
    	chart.getLegend().setFrame(BlockBorder.NONE);
    	
    	XYPlot plot = (XYPlot) chart.getPlot();
    	plot.setDataset(1, dataset2);
    	
    	plot.setOutlinePaint(null);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
    	
    	XYCardinalSplineRenderer renderer = new XYCardinalSplineRenderer();
    	renderer.setDrawOutlines(true);
    	renderer.setSeriesShapesVisible(0, false);
		renderer.setSeriesPaint(0, plot_color1);
		renderer.setSeriesStroke(0, plot_stroke1);
		renderer.setSeriesShapesVisible(1, false);
		renderer.setSeriesPaint(1, plot_color2);
		renderer.setSeriesStroke(1, plot_stroke2);
		XYCardinalSplineRenderer renderer2 = new XYCardinalSplineRenderer();
		renderer2.setDrawOutlines(true);
		renderer2.setSeriesShapesVisible(0, false);
		renderer2.setSeriesPaint(0, plot_color3);
		renderer2.setSeriesStroke(0, plot_stroke3);
		
		plot.setRenderer(0, renderer);
		plot.setRenderer(1, renderer2);
		
		NumberAxis yAxis = (NumberAxis)plot.getRangeAxis(0);
		yAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		yAxis.setRange(0, Math.max(1, maxTraffic * 1.05));		
		
		plot.setRangeAxis(1, new NumberAxis("Кол-во"));
		NumberAxis yAxis2 = (NumberAxis)plot.getRangeAxis(1);
		yAxis2.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		yAxis2.setRange(0, Math.max(1, maxSessions * 1.05));		
		
		plot.mapDatasetToRangeAxis(0, 0);
		plot.mapDatasetToRangeAxis(1, 1);
		
		return chart.createBufferedImage(plot_chart_x, plot_chart_y);
	}    
	
	/**
	 * AP map page: it places a marker per site that has coordinates and a current active count
	 * from statisticService, and centres the map on the mean position.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_mapap")
	public String rep_dit_mapapG(ModelMap model) {
	  	try {
	  		model.addAttribute("yandexmaps_api_key", YANDEXMAPS_API_KEY);
	  		
	  		double cx = 55.752113, cy = 37.620226;
	  		int c_active = 0, c_ap_active = 0, c_ap_online = 0, c_ap_total = 0;
	
	  		boolean nodata = true;
	  		int j = 0;
	  		List<SiteApInfo> sites = new LinkedList<>();
	  		// Current active counts keyed by site id. Sites missing from this map get no marker.
	  		Map<String, Integer> map1 = statisticService.getActiveBySite();
		  	for (Site site : siteManager.findAll()) {
		  		if ((site.getCoordinates() != null) && !"0".equals(site.getCoordinates().getLatitude()) && !"0".equals(site.getCoordinates().getLongitude())) {
		  			SiteApInfo sap = new SiteApInfo();
		
		  			double x = Utils.parseDouble(site.getCoordinates().getLatitude());
		  			double y = Utils.parseDouble(site.getCoordinates().getLongitude());
		  			
		  			// A site with valid coordinates moves the centre even when it has no active
		  			// count, because j is incremented before the count check.
		  			if ((x != 0) && (y != 0)) {
			  			if (nodata) {
			  				cx = x;
			  				cy = y;
			  				nodata = false;
			  			}
			  			else {
			  				cx += x;
			  				cy += y;
			  			}
			  			j++;
			  			sap.setX(x);
			  			sap.setY(y);
			  			sap.setAddress(site.getAddress());
			  			
			  			Integer count = map1.get(site.getId());
			  			if (count != null) {  				
				  			sap.setActive(count);
				  			c_active += count;
				  			sites.add(sap);
			  			}
		  			}
		  		}
		  	}
		  	if (!nodata) {
		  		cx = cx / (double)j;
		  		cy = cy / (double)j;
		  	}
		  	model.addAttribute("center_x", cx);
		  	model.addAttribute("center_y", cy);
		  	model.addAttribute("c_active", c_active);
		  	model.addAttribute("c_ap_active", c_ap_active);
		  	model.addAttribute("c_ap_online", c_ap_online);
		  	model.addAttribute("c_ap_total", c_ap_total);
		  	model.addAttribute("sites", sites);
	  	}
	  	catch(Exception x) {
	  		x.printStackTrace();
	  		model.addAttribute("error", x.getMessage());
	  	}
		return "rep_dit_mapap";
	}
	
	/**
	 * Marker data for the map views: position, site address and the per-site counts each map page
	 * fills.
	 */
	public static class SiteApInfo {
		/**
		 * x holds the latitude and y the longitude, as set by both map pages.
		 */
		private double x;
		private double y;
		private String address;
		/**
		 * active holds the number of customers, or the current active count on the AP map.
		 * ap_active holds the number of APs with traffic on the customer map.
		 */
		private int active;
		private int ap_active;
		
		private int ap_online;
		private int ap_total;
		public double getX() {
			return x;
		}
		public void setX(double x) {
			this.x = x;
		}
		public double getY() {
			return y;
		}
		public void setY(double y) {
			this.y = y;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public int getActive() {
			return active;
		}
		public void setActive(int active) {
			this.active = active;
		}
		public int getAp_active() {
			return ap_active;
		}
		public void setAp_active(int ap_active) {
			this.ap_active = ap_active;
		}
		public int getAp_online() {
			return ap_online;
		}
		public void setAp_online(int ap_online) {
			this.ap_online = ap_online;
		}
		public int getAp_total() {
			return ap_total;
		}
		public void setAp_total(int ap_total) {
			this.ap_total = ap_total;
		}
	}
	
	/**
	 * Empty form for the AP availability report.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_ap")
    public String rep_dit_apG(ModelMap model) {
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(12);
    	
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_ap";
	}
    
    /**
     * AP availability table: it loads status statistics for the exact period, attaches site names
     * through the AP's MAC, filters the rows, and formats online and offline durations.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/rep_dit_ap")
    public String rep_dit_apP(ModelMap model, @ModelAttribute PersistentReport report) throws Exception {
    	SecurityUtils.getPrincipal();
    	try {
    		setReportPeriodExact(report);
    		// The problem-only filter is enabled when the type string contains ",yes".
    		boolean onlyProblem = report.getType().contains(",yes");
    		List<ApAvailabilityCount> data = Collections.emptyList();
    		// Any failure of the statistics query is rethrown as a WnamException mentioning
    		// PostgreSQL, so the outer catch shows it as the page error.
    		try {
    			data = apStatManager.findStats(report.getStartDate().getTime(), report.getEndDate().getTime());
    		}
    		catch (Exception x) {
    			throw new WnamException("Ошибка формирования отчёта (проверьте работу PostgreSQL)<br/>\n" + x.getMessage());
    		}
    		List<ApAvailabilityCount> data_ret = new ArrayList<ApAvailabilityCount>(data.size());
    		for (ApAvailabilityCount ac : data) {
    			// Rows start with an undetermined site name, which is replaced only when both the
    			// AP and its site are found.
    			ac.setSiteName("Не определено");
    			WirelessAccessPoint wap = wapManager.findByMac(ac.getApMac());
    			if (wap != null) {
    				Site s = siteManager.find(wap.getSiteId());
    				if (s != null) {
    					ac.setSite(s.getId());
    					ac.setSiteName(s.getAddress());
    				}
    			}
    			boolean to_add = true;
    			// In problem-only mode, APs that are online now with 100% availability are hidden.
    			if (onlyProblem && ac.isOnlineNow() && (ac.getAvailability() == 100))
    				to_add = false;
    			// With a specific site selected, rows whose site does not equal it are dropped. A
    			// row whose AP or site was not resolved keeps whatever site value the statistics
    			// carried.
    			if (!"0".equals(report.getSite()) && !report.getSite().equals(ac.getSite()))
    				to_add = false;
    			if (to_add) {
    				// each status sample covers 300 seconds
    				ac.setOnline(secondsToTime((int)(ac.getStatusCount() * 300 * ac.getAvailability()/100)));
    				// Example: 288 samples at 75% availability give 64800 s online ("18 ч 0 м")
    				// and 21600 s offline ("6 ч 0 м").
    				ac.setOffline(secondsToTime((int)(ac.getStatusCount() * 300 * (100 - ac.getAvailability())/100)));
    				data_ret.add(ac);
    			}
    		}
			// The exact period is exposed in the model as epoch milliseconds, the same form
			// findStats and the per-AP info endpoint take.
			model.addAttribute("startTime", report.getStartDate().getTime());
			model.addAttribute("endTime", report.getEndDate().getTime());
			model.addAttribute("data", data_ret);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("sites", getSites());
		return "rep_dit_ap";
    }
    
    /**
     * Export of the availability table. Here the type string is tested for the substring yes to
     * enable the problem-only filter.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_ap/{format}")
    public ResponseEntity<byte[]> getDitApFile(
			@PathVariable String format,
			HttpServletRequest request,
			@ModelAttribute PersistentReport report) throws Exception {
    	getWebInterfaceUser();
    	setReportPeriodExact(report);
    	boolean onlyProblem = report.getType().contains("yes");
		List<ApAvailabilityCount> data = Collections.emptyList();
		try {
			data = apStatManager.findStats(report.getStartDate().getTime(), report.getEndDate().getTime());
		}
		catch (Exception x) {
			throw new WnamException("Ошибка формирования отчёта (проверьте работу PostgreSQL)<br/>\n" + x.getMessage());
		}
		List<ApAvailabilityCount> data_ret = new ArrayList<ApAvailabilityCount>(data.size());
		for (ApAvailabilityCount ac : data) {
			ac.setSiteName("Не определено");
			WirelessAccessPoint wap = wapManager.findByMac(ac.getApMac());
			if (wap != null) {
				Site s = siteManager.find(wap.getSiteId());
				if (s != null) {
					ac.setSite(s.getId());
					ac.setSiteName(s.getAddress());
				}
			}
			boolean to_add = true;
			if (onlyProblem && ac.isOnlineNow() && (ac.getAvailability() == 100))
				to_add = false;
			if (!"0".equals(report.getSite()) && !report.getSite().equals(ac.getSite()))
				to_add = false;
			if (to_add) {
				ac.setOnline(secondsToTime((int)(ac.getStatusCount() * 300 * ac.getAvailability()/100)));
				ac.setOffline(secondsToTime((int)(ac.getStatusCount() * 300 * (100 - ac.getAvailability())/100)));
				data_ret.add(ac);
			}
		}
        String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("data", data_ret);
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("report", report);
		// The label for the problem-only mode is passed only when the filter is on; otherwise it
		// is empty.
		vars.put("onlyProblem", onlyProblem ? "Проблемные" : "");
		vars.put("labels", new ReportLabels(language));
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_ap", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_ap." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
    /**
     * Builds an availability list from configuration instead of statistics. Each enabled AP with a
     * known site, in name order, is marked online now with 100% availability over the whole
     * period.
     */
    private List<ApAvailabilityCount> rep_dit_ap_new(long startTime, long endTime) {
		List<ApAvailabilityCount> data_ret = new ArrayList<ApAvailabilityCount>((int)wapManager.getCount());
		// The number of 300-second samples in the period. A 24-hour span gives 86400000 / 1000 /
		// 300 = 288.
		int t = (int)((endTime - startTime)/1000/300);
		for (WirelessAccessPoint wap : wapManager.findAll(Sort.by(Sort.Direction.ASC, "name"))) {
			if (!wap.isEnabled())
				continue;
			
			ApAvailabilityCount ac = new ApAvailabilityCount(wap.getMac(), wap.getName());
			Site s = siteManager.find(wap.getSiteId());
			if (s != null) {
				ac.setSite(s.getId());
				ac.setSiteName(s.getAddress());
			}
			else
				continue;
			
			ac.setStatusCount(t);
			ac.setStatusSum(t);
			ac.setAvailability(100);
			ac.setOnlineNow(true);
			ac.setOnline(secondsToTime((int)(ac.getStatusCount() * 5 * 60 * ac.getAvailability()/100)));
			ac.setOffline(secondsToTime((int)(ac.getStatusCount() * 5 * 60 * (100 - ac.getAvailability())/100)));
			
			data_ret.add(ac);
		}
    	return data_ret;
    }
    
    /**
     * Returns the stored status statistics for one AP MAC between the two times as a JSON list,
     * for detail views.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/rep_dit_ap/info")
    public @ResponseBody List<ApAvailabilityCount> rep_dit_apInfo(@RequestParam String mac, @RequestParam long startTime, @RequestParam long endTime) {
    	log.debug("rep_dit_apInfo mac=" + mac);
    	return apStatManager.findApStats(startTime, endTime, mac);
    }
    
	/**
	 * Formats seconds as hours and minutes, and adds days only above one full day. For example,
	 * 90061 gives "1 д 1 ч 1 м", while exactly 86400 stays "24 ч 0 м". The divisions are already
	 * integer, so Math.floor does not change them.
	 */
	private String secondsToTime(int time) {
		if (time > 24*3600){
			int d = time/(24*3600);
			int x = time%(24*3600);
			return String.format("%d д %d ч %d м", d, (int)Math.floor(x/3600), (int)Math.floor((x%3600)/60));
		}
		return String.format("%d ч %d м", (int)Math.floor(time/3600), (int)Math.floor((time%3600)/60));
	}
	
	
	/*
	 * Консолидированный отчет
	 */

	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_consolidated1")
    public String getDitCons1(ModelMap model) {
    	// Empty form for the consolidated report, preset to period 24. No active client is added
    	// for this page.
    	TrafficReport report = new TrafficReport();
    	report.setPeriod(24);
    	
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		return "rep_dit_consolidated1";
	}

	/**
	 * Consolidated table for the period and one site value. sitesByUser is not passed to this
	 * query.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_dit_consolidated1")
	public String getDitCons1Data(ModelMap model,
			@ModelAttribute TrafficReport report) throws Exception {
		SecurityUtils.getPrincipal();
		try {
			setReportPeriod(report);
			List<MskDitConsolidatedItem> data = sessionManager.getConsolidatedReport(report.getStartDate(), report.getEndDate(), report.getSite());
			model.addAttribute("data", data);
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		return "rep_dit_consolidated1";
	}
	
	/**
	 * Export of the consolidated table. The rows go to dsMap under data for the template to
	 * iterate.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_dit_consolidated1/{format}")
	public ResponseEntity<byte[]> getDitCons1File(
			@PathVariable String format,
			@ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ParseException, ReportException, WnamException {
		getWebInterfaceUser();
		setReportPeriod(report);
		List<MskDitConsolidatedItem> data = sessionManager.getConsolidatedReport(report.getStartDate(), report.getEndDate(), report.getSite());
		String language = getLanguage(request);
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("data", data);
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("labels", new ReportLabels(language));
		vars.put("report", report);
		
		if (report.getSite().equals("0")) vars.put("site", Messages.getString("reports.all", language));
		else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? (site.getId() + " " + site.getAddress()) : "");
		}
		
		byte[] bytes = reportService.generateReport("rep_dit_consolidated1", dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_dit_consolidated1." + format);
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Treats traffic as bytes: multiplies by 8 and divides by a million and by the seconds. For
	 * example, 75000000 bytes in 300 s is 2.0 Mbit/s. A sec of 0 yields Infinity or NaN rather
	 * than an exception.
	 */
	private double getBandwidthMb(long traffic, long sec) {
		return (traffic * 8.0 / 1000000.0 / sec);
	}
	
	/**
	 * Same conversion in kbit/s. For example, 3750000 bytes in 300 s is 100 kbit/s.
	 */
	private double getBandwidthKb(long traffic, long sec) {
		return (traffic * 8.0 / 1000.0 / sec);
	}
	
	/**
	 * Form model for the availability pages: a TrafficReport plus a count bound from the request,
	 * defaulting to 10.
	 */
	public static class PersistentReport extends  TrafficReport {
		private int count = 10;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Chooses a date pattern from the span of the chart and thins labels by index, so at most
	 * about ten labels show text.
	 */
	private static class DateLabelFormatter implements DateFormatter {
		private int mod;
		private SimpleDateFormat format;
		
		DateLabelFormatter(long interval, int count) {
			// For example, 24 buckets give round(2.4) = 2, so every second label shows. Fewer than
			// 5 buckets round to 0, which is raised to 1 so every label shows and the modulo never
			// divides by zero.
			mod = (int) Math.round(count / 10d);
			if (mod == 0) mod = 1;
			// A span under two days shows only the time of day, a span of up to seven days shows
			// day, month and time, and a longer span shows day and month.
			if (interval < 2 * 24 * 60 * 60 * 1000L) format = new SimpleDateFormat("HH:mm");
			else if (interval <= 7 * 24 * 60 * 60 * 1000L) format = new SimpleDateFormat("dd.MM HH:mm");
			else format = new SimpleDateFormat("dd.MM");
		}

		@Override
		public String format(int idx, long time) {
			// Labels whose index is not a multiple of mod are blanked. The SimpleDateFormat
			// instance belongs to this formatter, which each chart creates for itself.
			if (idx % mod == 0) return format.format(new Date(time));
			return "";
		}
	}
}
