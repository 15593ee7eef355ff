/*
 * Spring MVC controller serving SMS and phone-number reports under both the /wnam and /lk
 * prefixes. GET handlers build an empty report bean with a default period and add the site and
 * client attributes the form needs. POST handlers turn the requested period into start and end
 * dates, query SmsStatManager or CustomerManager, and put either the data or an error message into
 * the model before returning the same view. The CSV endpoints build semicolon-separated text in a
 * StringBuilder and pass it to exportToCSV, while the undelivered-SMS file endpoint can also
 * render other formats through reportService. Each period helper must write dates into the report
 * before any manager query reads them.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.reports.PeriodReport;
import com.pelvora.wnam.reports.PhoneInfo;
import com.pelvora.wnam.reports.ReportLabels;
import com.pelvora.wnam.reports.SmsReport;
import com.pelvora.wnam.reports.SmsStatReport;
import com.pelvora.wnam.reports.TrafficReport;
import com.pelvora.wnam.reports.UndeliveredSmsData;
import com.pelvora.wnam.reports.UndeliveredSmsInfo;
import com.pelvora.wnam.services.Messages;
import com.pelvora.wnam.utils.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbreport.model.ReportException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value={"/wnam","/lk"})
public class PhoneSmsReportController extends BaseReportController{
	@Autowired
	private SmsStatManager smsStatManager;

	@Autowired
	private CustomerManager customerManager;

	@RequestMapping(method=RequestMethod.GET, value="/rep_smsstat")
	public String smsStatReport(ModelMap model) throws WnamException {
		// The returned user is not used, but the call runs first, so a WnamException from it ends
		// the request before any model attribute is set.
		getWebInterfaceUser();
		SmsStatReport report = new SmsStatReport();
		// The period is counted in hours: 744 takes the rounded branch of setReportPeriod, giving
		// start = now − 743 h floored to the hour and end = the current hour's :59:59.999, which
		// is 744 whole clock hours.
		report.setPeriod(24*31);
		// Preselects grouping by site; the POST handler passes this value unchanged to getStat as
		// its grouping key.
		report.setExpand_by("site");
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_smsstat";
	}
	
	@RequestMapping(method=RequestMethod.POST, value="/rep_smsstat")
	public String smsStatReportForm(ModelMap model, @ModelAttribute SmsStatReport report) {
		// Bad explicit dates or a failed depth check raise WnamException here; the catch below
		// keeps the form attributes so the same view renders with the message.
		try {
			setReportPeriod(report);
			
			Collection<String> filteredSites = getSelectedSites(report.getSite());
			model.addAttribute("data", smsStatManager.getStat(report.getStartDate(), report.getEndDate(), report.getExpand_by(), filteredSites));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			// Clearing the type happens only on failure, after the error text is stored; the
			// report, sites and client are still added below.
			report.setType(null);
		}
		
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		
		return "rep_smsstat";
	}

	@RequestMapping(method= RequestMethod.GET, value="/rep_failedphone")
	public String failedPhoneReport(ModelMap model) throws WnamException {
		getWebInterfaceUser();
		TrafficReport report = new TrafficReport();
		report.setPeriod(24*31);
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_failedphone";
	}

	@RequestMapping(method=RequestMethod.POST, value="/rep_failedphone")
	public String failedPhoneReport(ModelMap model, @ModelAttribute TrafficReport report) {
		try {
			setReportPeriod(report);
			// Unlike the other POST handlers, this one passes the resolved Site plus the user's
			// site list rather than getSelectedSites.
			Site site = siteManager.find(report.getSite());
			model.addAttribute("data", smsStatManager.getFailedPhoneReport(report.getStartDate(), report.getEndDate(), site, sitesByUser()));
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);			
		}
		
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_failedphone";
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_phone")
	public String phoneReport(ModelMap model) throws WnamException {
		getWebInterfaceUser();
		TrafficReport report = new TrafficReport();
		report.setPeriod(24*31);
		model.addAttribute("report", report);
		// The form starts at 2, the same minimum that the POST handler enforces.
		model.addAttribute("devCount", 2);
		model.addAttribute("bclient", getActiveClient());

		return "rep_phone";
	}

	@RequestMapping(method=RequestMethod.POST, value="/rep_phone")
	public String phoneReportP(ModelMap model, @ModelAttribute TrafficReport report, @RequestParam int devCount) {
		try {
			setReportPeriod(report);
			
			// Values below 2 are raised to 2, e.g. a submitted 0 or 1 becomes 2; both queries
			// below pass null for the sites and differ only in the request kind.
			if(devCount < 2) devCount = 2;
			model.addAttribute("data_dev",   customerManager.getPhoneInfo(report.getStartDate(), report.getEndDate(), null, PhoneInfo.Request.BY_DEV, devCount));
			model.addAttribute("data_phone", customerManager.getPhoneInfo(report.getStartDate(), report.getEndDate(), null, PhoneInfo.Request.BY_PHONE, devCount));
			// The adjusted value is written back so the form shows the number actually used.
			model.addAttribute("devCount", devCount);
		} catch(WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}

		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		
		return "rep_phone";
	}

	@RequestMapping(method=RequestMethod.GET, value="/rep_phonelist")
	public String phoneListReport(ModelMap model) throws WnamException {
		getWebInterfaceUser();
		TrafficReport report = new TrafficReport();
		// 24*7 = 168 hours, so this form defaults to a rolling week rather than the 31 days used
		// elsewhere.
		report.setPeriod(24*7);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("report", report);
		return "rep_phonelist";
	}

	@RequestMapping(method=RequestMethod.GET, value="/rep_phonelist/csv")
	public void downloadPhoneReportP(HttpServletResponse response, @ModelAttribute TrafficReport report) throws Exception{
        getWebInterfaceUser();
		setReportPeriod(report);
		Site site = siteManager.find(report.getSite());
		Collection<String> filtered_sites = getSelectedSites(report.getSite());
		// FULL request with 0 for the device count; the site filter comes from getSelectedSites,
		// while the Site lookup above only labels the header.
		Collection<com.pelvora.wnam.reports.PhoneInfo> phoneInfos = customerManager.getPhoneInfo(report.getStartDate(), report.getEndDate(), filtered_sites, PhoneInfo.Request.FULL, 0);

		StringBuilder sb = new StringBuilder(); 
		// First row holds the period bounds and the site address, or the literal "Все" when find
		// returned null.
		sb.append("Период").append(";").append(report.getStartPeriod()).append(";").append(report.getEndPeriod()).append(";Площадка;").append(site==null?"Все":site.getAddress()).append("\n");
		sb.append("Номер телефона;Адрес устройства;Зарегистрирован;Последнее использование;Число сессий\n");
		
		for(PhoneInfo phoneInfo : phoneInfos) {
			sb.append(phoneInfo.getNumber())
			  .append(";")
			  .append(phoneInfo.getList_devices())
			  .append(";")
			  .append(phoneInfo.getFirst_use()).append(";").append(phoneInfo.getLast_use())
			  .append(";").append(phoneInfo.getNum_devices())
			  .append("\n");
		}
		exportToCSV(sb, "rep_phonelist.csv", response);
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_smslist")
	public String smsListReport(ModelMap model) throws WnamException {
		getWebInterfaceUser();
		TrafficReport report = new TrafficReport();
		report.setPeriod(24*7);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		model.addAttribute("report", report);
		return "rep_smslist";
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_smslist/csv")
	public void smsListDataReport(HttpServletResponse response, @ModelAttribute TrafficReport report) throws Exception{
        getWebInterfaceUser();
		setReportPeriod(report);
		Site site = siteManager.find(report.getSite());
		Collection<String> filteredSites = getSelectedSites(report.getSite());
		
		Collection<SmsStat> smsList = smsStatManager.getSmsList(report.getStartDate(), report.getEndDate(), filteredSites);

		StringBuilder sb = new StringBuilder(); 
		sb.append("Период").append(";").append(report.getStartPeriod()).append(";").append(report.getEndPeriod()).append(";Площадка;").append(site==null?"Все":site.getAddress()).append("\n");
		// Column order here must match the append order in the loop below.
		sb.append("Дата").append(";").append("Номер телефона;Адрес устройства;Код подтверждения;Подтверждение;Задержка доставки;Код доставки;Задержка подтверждения;Направление\n");
		
		for(SmsStat smsStat : smsList) {
			// Null code and direction become empty cells, and zero delivery delay, status or
			// confirmation delay also print as empty, so a real 0 cannot be told apart from a
			// missing value.
			sb.append(DateUtils.getDateTimeFormat().format(new Date(smsStat.getTime())))
			  .append(";")
			  .append(smsStat.getPhone())
			  .append(";")
			  .append(smsStat.getMac())
			  .append(";")
			  .append(smsStat.getCode()==null?"":smsStat.getCode())
			  .append(";")
			  .append(smsStat.isConfirmed() ? "Подтвержден" : "Не_подтвержден")
			  .append(";")
			  .append(smsStat.getDelivered_delay()==0?"":smsStat.getDelivered_delay())
			  .append(";")
			  .append(smsStat.getDelivered_status()==0?"":smsStat.getDelivered_status())
			  .append(";")
			  .append(smsStat.getConfirmed_delay()==0?"":smsStat.getConfirmed_delay())
			  .append(";")
			  .append(smsStat.getDirection()==null?"":smsStat.getDirection())
			  .append("\n");
		}
		exportToCSV(sb, "rep_smslist.csv", response);
	}

	@RequestMapping(method=RequestMethod.GET, value="/rep_undeliveredsms")
	public String get(ModelMap model) {
		// Only a fresh SmsReport is added; the period and limits come from its own defaults.
		SmsReport report = new SmsReport();
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_undeliveredsms";
	}

	@RequestMapping(method=RequestMethod.POST, value="/rep_undeliveredsms")
	public String getData(ModelMap model, @ModelAttribute SmsReport report) {
		// Uses the minute-based helper, so this report's period is not subject to the
		// explicit-date parsing or the depth check of setReportPeriod.
		setSmsReportPeriod(report);

		UndeliveredSmsData data = smsStatManager.getUndeliveredSms(report.getStartDate(), report.getEndDate(), sitesByUser(), report.getCountryLimit(), report.getUndeliveredLimit(), report.isConfirmed());
		// Each total object is appended as the last row of its list, so the view shows totals
		// after the per-item rows.
		data.getCountries().add(data.getTotalCountries()); 
		data.getOperators().add(data.getTotalOperators());
		
		model.addAttribute("data", data);
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());	
		return "rep_undeliveredsms";
	}

	@RequestMapping(method=RequestMethod.GET, value="/rep_undeliveredsms/{format}")
	public ResponseEntity<byte[]> reportToFile(@PathVariable String format, @ModelAttribute SmsReport report, HttpServletRequest request, HttpServletResponse response) throws ReportException, IOException, WnamException {
		
		getWebInterfaceUser();
		String language = getLanguage(request);
		setSmsReportPeriod(report);

		// The data is fetched again on each download; operator rows come before country rows in
		// the exported list.
		UndeliveredSmsData data = smsStatManager.getUndeliveredSms(report.getStartDate(), report.getEndDate(), sitesByUser(), report.getCountryLimit(), report.getUndeliveredLimit(), report.isConfirmed());
		List<UndeliveredSmsInfo> list = new ArrayList<UndeliveredSmsInfo>();
		list.addAll(data.getOperators());
		list.addAll(data.getCountries());
		
		// CSV output has no totals row; exportToCSV writes the response, so an OK entity with no
		// body is returned.
		if(format.equals("csv")) {
			StringBuilder sb = new StringBuilder(); 
			sb.append(Messages.getString("reports.period", language)).append(";").append(report.getStartPeriod()).append(";").append(report.getEndPeriod()).append("\n");
			sb.append(Messages.getString("rep_undeliveredsms.operator_country", language)).append(";")
			  .append(Messages.getString("rep_undeliveredsms.sent", language)).append(";")
			  .append(Messages.getString("rep_undeliveredsms.delivered", language)).append(";")
			  .append(Messages.getString("rep_undeliveredsms.confirmed", language)).append("\n");
			
			for(UndeliveredSmsInfo sms : list) {
			  sb.append(sms.getOperator())
			    .append(";").append(sms.getSent()).append(";").append(sms.getDelivered()).append(";").append(sms.getConfirmed())
			    .append("\n");
			}
			exportToCSV(sb, "rep_undeliveredsms.csv", response);
			return new ResponseEntity<byte[]>(HttpStatus.OK);
		}
		
		// For the other formats the country totals are added into the operator total object, e.g.
		// 100 sent by operators plus 40 by countries gives 140, and that single combined row goes
		// last.
		data.getTotalOperators().incSent(data.getTotalCountries().getSent());
		data.getTotalOperators().incDelivered(data.getTotalCountries().getDelivered());
		data.getTotalOperators().incConfirmed(data.getTotalCountries().getConfirmed());
		list.add(data.getTotalOperators());
		
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("data", list) ;
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("report", report) ;
		// Labels are built for the request's language, matching the locale used for the CSV
		// headers.
		vars.put("labels", new ReportLabels(language)) ;
		
		// Template name, data set map, variables and the path's format together pick and render
		// the report bytes.
		byte[] bytes = reportService.generateReport("rep_undeliveredsms", dsMap, vars, format);

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(reportService.getContentType(format));
        // The file extension is the format string as given, e.g. "pdf" gives
        // rep_undeliveredsms.pdf.
        responseHeaders.set("Content-Disposition", "attachment; filename=rep_undeliveredsms." + format);
        
        return new ResponseEntity<byte[]>(bytes, responseHeaders, HttpStatus.OK);		
	}
	
	@RequestMapping(method=RequestMethod.GET, value="/rep_methods")
	public String rep_methodsG(ModelMap model) throws WnamException {
		getWebInterfaceUser();
		SmsStatReport report = new SmsStatReport();
		report.setPeriod(24*31);
		report.setExpand_by("site");
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_methods";
	}

	@RequestMapping(method=RequestMethod.POST, value="/rep_methods")
	public String rep_methodsP(ModelMap model, @ModelAttribute SmsStatReport report) throws ParseException {
		try {
			setReportPeriod(report);
			
			Collection<String> filteredSites = getSelectedSites(report.getSite());
			// Same period and site filtering as the SMS statistics form, but this queries access
			// methods.
			model.addAttribute("data", smsStatManager.getAccessMethods(report.getStartDate(), report.getEndDate(), filteredSites));
		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		
		return "rep_methods";
	}

	// The period is computed and validated but nothing is queried; on success the response is
	// empty, while bad input propagates as WnamException.
	@RequestMapping(method=RequestMethod.POST, value="/rep_phonelist/check_period")
	public @ResponseBody void checkPeriod(@ModelAttribute TrafficReport report) throws WnamException {
		setReportPeriod(report);
	}
	
	// Period is in minutes here. Above one day (1440) the window is rounded to whole hours: for
	// 2880, start = now − 2820 min floored to the hour and end = the current hour's :59:59.999,
	// i.e. 48 clock hours. Otherwise it is an exact rolling window, e.g. 30 gives the last 30
	// minutes, and 0 gives start = end = now. No depth check runs.
	private void setSmsReportPeriod(SmsReport report) {
		Date startTime, endTime;
		
		if(report.getPeriod() > 60*24) {
			// Subtracting period − 60 minutes rather than period is what makes the floored start
			// plus the stretched end span exactly period minutes.
			startTime = new Date(System.currentTimeMillis() - 60000L * (report.getPeriod() - 60));
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startTime);
			startCalendar.set(Calendar.MINUTE, 00);
			startCalendar.set(Calendar.SECOND, 00);
			startCalendar.set(Calendar.MILLISECOND, 00);
			startTime = startCalendar.getTime();
			
			endTime = new Date(System.currentTimeMillis());
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(endTime);
			endCalendar.set(Calendar.MINUTE, 59);
			endCalendar.set(Calendar.SECOND, 59);
			endCalendar.set(Calendar.MILLISECOND, 999);
			endTime = endCalendar.getTime();
		} else {
			endTime = new Date(System.currentTimeMillis());
			startTime = new Date(endTime.getTime() - 60000L * report.getPeriod());
		}

		report.setStartDate(startTime);
		report.setEndDate(endTime);
	}
	
	@Override
	protected void setReportPeriod(PeriodReport report, boolean time) throws WnamException {
		Date startTime, endTime;
		if(report.getPeriod() == 0) { // explicit start and end
			try {
				if(time) {
					startTime = DateUtils.getDateTimeFormat().parse(report.getStart());
					endTime = DateUtils.getDateTimeFormat().parse(report.getEnd());
				} else {
					// A date-only string parses to midnight, so the start covers its whole first
					// day.
					startTime = DateUtils.getDateFormat().parse(report.getStart());
					endTime = DateUtils.getDateFormat().parse(report.getEnd());
					// The end is moved to 23:59:59 of its day so the last day is included;
					// milliseconds are set to 0 here, unlike the 999 used in the rolling branches.
					Calendar endCalendar = Calendar.getInstance();
					endCalendar.setTime(endTime);
					endCalendar.set(Calendar.HOUR_OF_DAY, 23);
					endCalendar.set(Calendar.MINUTE, 59);
					endCalendar.set(Calendar.SECOND, 59);
					endCalendar.set(Calendar.MILLISECOND, 0);
					endTime = endCalendar.getTime();
				}
			} catch (ParseException e) {
				// The parse failure is logged and wrapped so callers only handle WnamException.
				log.error(e.getMessage());
				throw new WnamException(e);
			}
		} else {
			// More than 24 hours rounds to clock hours: for 48, start = now − 47 h floored to the
			// hour and end = the current hour's end, which is 48 whole hours; 24 or fewer gives an
			// exact rolling window ending now.
			if(report.getPeriod() > 24) {
				startTime = new Date(System.currentTimeMillis() - 3600000L * (report.getPeriod() - 1));
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTime(startTime);
				startCalendar.set(Calendar.MINUTE, 00);
				startCalendar.set(Calendar.SECOND, 00);
				startCalendar.set(Calendar.MILLISECOND, 00);
				startTime = startCalendar.getTime();
				
				endTime = new Date(System.currentTimeMillis());
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTime(endTime);
				endCalendar.set(Calendar.MINUTE, 59);
				endCalendar.set(Calendar.SECOND, 59);
				endCalendar.set(Calendar.MILLISECOND, 999);
				endTime = endCalendar.getTime();
			} else {
				endTime = new Date(System.currentTimeMillis());
				startTime = new Date(endTime.getTime() - 3600000L * report.getPeriod());
			}
		}

		report.setStartDate(startTime);
		report.setEndDate(endTime);
		// Runs last, on the final computed range, so both explicit and relative periods go through
		// the same check.
		checkReportTimeDeep(report);
	}

}
