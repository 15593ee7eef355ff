/*
 * Backs the audit log screen with three endpoints: the main view, a paged JSON search and a
 * single-record detail lookup. The main view lists the event types and object type names for the
 * filter choices. The search builds a filter map from request parameters, with setPeriod turning
 * the period choice into epoch millisecond bounds. It hands that map, with the pageable built by
 * BaseController, to AuditManager. Results are wrapped in AuditWrapper so only flat display
 * strings are serialized, and AuditRec adds the stored before and after objects as pretty-printed
 * JSON for the detail view.
 */
package com.pelvora.wnam.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.manager.AuditManager;
import com.pelvora.wnam.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/audit")
public class AuditController extends BaseController {

	/**
	 * Audit field names handed to BaseController through getFields.
	 */
	private static final String [] FIELDS = {"time", "userId", "ip", "eventType", "objType", "name"};
	
	@Autowired
	private AuditManager auditManager;

	public AuditController() {
		
	}

	@Override
	protected String[] getFields() {
		return FIELDS;
	}
	
	
	@RequestMapping(method = RequestMethod.GET)
	public String get(ModelMap model) {
		model.addAttribute("eventTypes", Audit.EventType.values());
		
		// Simple class names offered as object type filter choices; the chosen one comes back as
		// searchType and is stored under objType.
		List<String> types = Arrays.asList(new String[]{
				AccessServer.class.getSimpleName(),
				Customer.class.getSimpleName(),
				PageContainer.class.getSimpleName(),
				Session.class.getSimpleName(),
				Settings.class.getSimpleName(),
				Site.class.getSimpleName(),
				WebInterfaceUser.class.getSimpleName(),
				});
		model.addAttribute("objTypes", types);
		return "audit";
	}



	/** Handle request for page with data */
	@RequestMapping(method = RequestMethod.GET, value = "/page")
	public @ResponseBody AjaxData<AuditWrapper> getDocuments(final HttpServletRequest request) {
		final String searchTime = request.getParameter("period");
		final String searchUser = request.getParameter("searchUser");
		final String searchIp = request.getParameter("searchIp");
		final String searchType = request.getParameter("searchType");
		final String searchOperation = request.getParameter("searchOperation");
		final String searchName = request.getParameter("searchName");
		
		// Only non-empty parameters become entries, each keyed by the audit field it filters, so
		// an untouched form yields an empty map.
		Map<String, Object> params = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(searchTime)) {
			// setPeriod adds startTime and endTime, or nothing when the period or dates cannot be
			// resolved.
			setPeriod(searchTime, request.getParameter("startTime"), request.getParameter("endTime"), params);
		}
		
		if (!StringUtils.isEmpty(searchUser)) {
			params.put("userId", searchUser);
		}
		if (!StringUtils.isEmpty(searchIp)) {
			params.put("ip", searchIp);
		}
		if (!StringUtils.isEmpty(searchType)) {
			params.put("objType", searchType);
		}
		if (!StringUtils.isEmpty(searchOperation)) {
			params.put("eventType", searchOperation);
		}
		if (!StringUtils.isEmpty(searchName)) {
			params.put("name", searchName);			
		}
		
		final Pageable page = getPageable(request);
		Page<Audit> logs;
		// With no filters the plain paged find runs; otherwise findLike applies the map.
		if (params.isEmpty()) {
			logs = auditManager.find(page);							
		} else {
			logs = auditManager.findLike(params, page);		
		}
				
		// fill result
		List<AuditWrapper> result = new ArrayList<AuditWrapper>();
		for (Audit a: logs.getContent()) {
			result.add(new AuditWrapper(a));
		}
		// The total match count, not the page size, is returned so the client can page through all
		// results.
		return new AjaxData<AuditWrapper>(result, logs.getTotalElements());
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/get")
	public @ResponseBody AuditWrapper getLog(@RequestParam(value = "id") String id) throws Exception {
		Audit audit = auditManager.find(id);
		if (audit == null) {
			// An unknown id surfaces as a generic exception rather than an empty body.
			throw new Exception("Record not found");
		}
		// The detail view gets AuditRec, which adds the serialized old and new objects.
		return new AuditRec(audit);
	}	
	

	/**
	 * Read-only view of an Audit exposing display strings: time is formatted with DateUtils.dtf
	 * and the event type with its toString.
	 */
	static class AuditWrapper {
		protected Audit audit;
		
		AuditWrapper(Audit audit) {
			this.audit = audit;
		}
		
		public String getId() {
			return audit.getId();
		}
		public String getTime() {
			return DateUtils.dtf(audit.getTime());
		}
		public String getUser() {
			return audit.getUserId();
		}
		public String getIp() {
			return audit.getIp();
		}
		public String getOperation() {
			return audit.getEventType().toString();
		}
		public String getType() {
			return audit.getObjType();
		}
		public String getName() {
			return audit.getName();
		}
	}
	
	
	static class AuditRec extends AuditWrapper {
		/**
		 * Each instance builds its own ObjectMapper, used only to pretty-print the stored objects.
		 */
		ObjectMapper mapper;
		
		AuditRec(Audit audit) {
			super(audit);
			mapper = new ObjectMapper();
		}		
		
		public String getOldObject() {
			// Null gives an empty string. A serialization failure returns the exception text
			// instead, so the request still succeeds.
			if (audit.getOldObject() == null) {
				return "";
			}
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(audit.getOldObject());
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return e.toString();
			}
		}
		
		public String getNewObject() {
			// Same handling as getOldObject, applied to the snapshot after the change.
			if (audit.getNewObject() == null) {
				return "";
			}
			try {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(audit.getNewObject());
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return e.toString();
			}			
		}
	}
	//-----------------------------------------------------------------------------------------------------------	
	// utils
	//
	
	/**
	 * Puts the requested time range into the search parameters.
	 * @param period period in hours, or zero for a custom range
	 * @param startDate start date of a custom range, parsed with the date format of DateUtils
	 * @param endDate end date of a custom range, parsed with the date format of DateUtils
	 * @param params search parameters that receive "startTime" and "endTime"
	 */
	protected void setPeriod(String period, String startDate, String endDate, Map<String, Object> params) {
		try {
			long startTime, endTime;
			// A non-numeric period throws here and lands in the catch below, which logs it and
			// leaves params unchanged.
			long t = Long.parseLong(period);
			if (t == 0) {			// custom time period
				if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
					return;
				}
				// Both dates use the date-only format. The end is then moved to 23:59:59.000 of
				// its own day, so that whole day counts up to its last second.
				startTime = DateUtils.getDateFormat().parse(startDate).getTime();
				endTime = DateUtils.getDateFormat().parse(endDate).getTime();
				// Calendar.getInstance uses the default time zone, so day and hour boundaries
				// follow the server's local clock.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(endTime);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND, 0);
				endTime = c.getTimeInMillis();
			} else if (t > 24) {	// whole days
				// Example: period 48 at 10:30 puts start 47 hours back, at 11:30 two days earlier,
				// then truncates it to midnight. End is 23:59:59.999 today, so three calendar days
				// are covered.
				startTime = System.currentTimeMillis() - (t - 1) * 3600*1000;			// start t-1 hours back
				Calendar b = Calendar.getInstance();
				b.setTimeInMillis(startTime);
				b.set(Calendar.HOUR_OF_DAY, 0);
				b.set(Calendar.MINUTE, 0);
				b.set(Calendar.SECOND, 0);
				b.set(Calendar.MILLISECOND, 0);
				startTime = b.getTimeInMillis();
				endTime = System.currentTimeMillis();
	            Calendar c = Calendar.getInstance();
	            c.setTimeInMillis(endTime);
	            c.set(Calendar.HOUR_OF_DAY, 23);
	            c.set(Calendar.MINUTE, 59);
	            c.set(Calendar.SECOND, 59);
	            c.set(Calendar.MILLISECOND, 999);
	            endTime = c.getTimeInMillis();
			} else {		// whole hours
				// Periods of 24 or less land here. Example: period 3 at 10:30 gives start 08:30,
				// truncated to 08:00, and end 10:59:59.999, so three whole hours including the
				// current one.
				startTime = System.currentTimeMillis() - (t - 1) * 3600*1000;			// start t-1 hours back
				Calendar b = Calendar.getInstance();
				b.setTimeInMillis(startTime);
 				b.set(Calendar.MINUTE, 0);
				b.set(Calendar.SECOND, 0);
				b.set(Calendar.MILLISECOND, 0);
				startTime = b.getTimeInMillis();
				endTime = System.currentTimeMillis();
	            Calendar c = Calendar.getInstance();
	            c.setTimeInMillis(endTime);
	            c.set(Calendar.MINUTE, 59);
	            c.set(Calendar.SECOND, 59);
	            c.set(Calendar.MILLISECOND, 999);
	            endTime = c.getTimeInMillis();
			}
	
			// Both keys are written only after every step succeeded, so a failure never leaves a
			// one-sided range in params.
			params.put("startTime", startTime);
			params.put("endTime", endTime);
		} catch (Exception e) {
			log.error(e.toString());
		}
	}
	

}
