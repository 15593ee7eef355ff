/*
 * Serves the mobile-device pages: an AJAX-fed device table with paging and global search, and a
 * status report shown as HTML with a bar chart or exported as a file. The report POST computes
 * status counts for the chosen period and site, renders the chart and stores the image in the HTTP
 * session under "rep_mobile_devices_chart". The chart.png endpoint can only serve that image after
 * such a POST in the same session and answers 404 otherwise. The file export recomputes the same
 * data and chart itself and hands them to the report service, so it does not depend on the
 * session.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.MobileDevice;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.MobileDeviceManager;
import com.pelvora.wnam.reports.ReportLabels;
import com.pelvora.wnam.reports.StatusCount;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.web.reports.BaseReportController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import jdbreport.model.ReportException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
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
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class MobileDeviceController extends BaseReportController {

	@Autowired
	private MobileDeviceManager manager;

	/**
	 * Returns only the view name; the table rows are fetched separately through the /page
	 * endpoint.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/mobile_devices")
	public String get() {
		return "mobile_devices";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/mobile_devices/page")
	public @ResponseBody AjaxData<MobileDevice> getDocuments(HttpServletRequest request) {
		String lang = getLanguage(request);
		Page<MobileDevice> docList = loadPage(request.getParameter("search[value]"), getPageable(request));
		docList.getContent().forEach(s -> s.setLang(lang));
		return new AjaxData<MobileDevice>(docList.getContent(), docList.getTotalElements());
	}

	@Override
	protected String[] getFields() {
		return new String[] { "_id", "status", "firstTime", "lastTime", "count" };
	}

	/**
	 * Null or empty search text gives an unfiltered page, and anything else goes to findLike.
	 * isEmpty does not trim, so a single space " " still goes to findLike.
	 */
	private Page<MobileDevice> loadPage(String globalSearchField, Pageable page) {
		if (!StringUtils.isEmpty(globalSearchField)) {
			return manager.findLike(globalSearchField, page);
		} else {
			return manager.find(page);
		}
	}

	@RequestMapping(method = RequestMethod.GET, value = "/rep_mobile_devices")
	public String report(ModelMap model) {
		TrafficReport report = new TrafficReport();
		report.setPeriod(12);
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_mobile_devices";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_mobile_devices")
	public String reportPost(ModelMap model, @ModelAttribute TrafficReport report, HttpServletRequest request)
			throws WnamException {
		String language = getLanguage(request);
		setReportPeriod(report);
		List<StatusCount> data = manager.getStatusCount(report.getStartDate(), report.getEndDate(), report.getSite(),
				sitesByUser());
		// The language is set on each count before both the chart and the table read its labels.
		data.forEach(s -> s.setLang(language));
		// Each POST replaces the image that the chart.png endpoint serves. plot_chart_x and
		// plot_chart_y are the inherited width and height.
		request.getSession().setAttribute("rep_mobile_devices_chart",
				createImage(data, language, plot_chart_x, plot_chart_y));
		model.addAttribute("data", data);
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_mobile_devices";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/rep_mobile_devices/images/chart.png")
	public ResponseEntity<byte[]> reportChart(HttpServletRequest request) throws IOException {
		BufferedImage chart = (BufferedImage) request.getSession().getAttribute("rep_mobile_devices_chart");
		if (chart == null) {
			return new ResponseEntity<byte[]>(HttpStatus.NOT_FOUND);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", os);
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.IMAGE_PNG);
		return new ResponseEntity<byte[]>(os.toByteArray(), responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/rep_mobile_devices/{format}")
	public ResponseEntity<byte[]> reportToFile(@PathVariable String format, @ModelAttribute TrafficReport report,
			HttpServletRequest request) throws ReportException, WnamException {
		String language = getLanguage(request);
		String reportName = "rep_mobile_devices";
		setReportPeriod(report);
		List<StatusCount> data = manager.getStatusCount(report.getStartDate(), report.getEndDate(), report.getSite(),
				sitesByUser());
		data.forEach(d -> d.setLang(language));
		Map<String, Object> dsMap = new HashMap<>();
		dsMap.put("data", data);
		Map<Object, Object> vars = new HashMap<>();
		vars.put("report", report);
		vars.put("labels", new ReportLabels(language));
		vars.put("chart", createImage(data, language, plot_chart_x, plot_chart_y));
		// Site "0" means all sites and gets the localized label. Otherwise the label is "id
		// address", or an empty string when no site has that id.
		if (report.getSite().equals("0")) {
			vars.put("site", Messages.getString("reports.all", language));
		} else {
			Site site = siteManager.find(report.getSite());
			vars.put("site", site != null ? site.getId() + " " + site.getAddress() : "");
		}
		byte[] bytes = reportService.generateReport(reportName, dsMap, vars, format);
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(reportService.getContentType(format));
		responseHeaders.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + reportName + "." + format);
		return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Each status becomes one category on the x axis with two bars, the total count and the MAC
	 * count, so the two series always have equal length. An empty list gives a chart with no bars.
	 * Category labels are turned 45 degrees, and integer tick units keep the quantity axis from
	 * showing fractions.
	 */
	private BufferedImage createImage(List<StatusCount> statuses, String lang, int width, int height) {
		final DefaultCategoryDataset ds = new DefaultCategoryDataset();
		for (StatusCount t : statuses) {
			ds.addValue(t.getCount(), Messages.getString("mobile_devices.count", lang), t.getStatusLabel());
			ds.addValue(t.getMacCount(), Messages.getString("mobile_devices.mac_count", lang), t.getStatusLabel());
		}
		final JFreeChart chart = ChartFactory.createBarChart("", Messages.getString("mobile_devices.status", lang),
				Messages.getString("reports.quantity", lang), ds, PlotOrientation.VERTICAL, true, true, false);
		final CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinesVisible(false);
		plot.setDomainGridlinesVisible(false);
		final CategoryAxis domain = plot.getDomainAxis();
		domain.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		plot.getRangeAxis(0).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		chart.getLegend().setFrame(BlockBorder.NONE);
		return chart.createBufferedImage(width, height);
	}

}
