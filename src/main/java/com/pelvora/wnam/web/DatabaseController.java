/*
 * Database admin under /wnam. The GET page shows collection statistics with totals, cleanup
 * switches, common base settings and state, nfdump statistics and cluster info. The POST endpoints
 * delete customers, sessions, command logs and flows by date range or entirely, flush three
 * manager caches, save cleanup and logging switches, and manage common base settings, sync and
 * cache. Settings changes follow a find, modify, update sequence, and the matching live service is
 * updated in the same request.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.CommonbaseSettings;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.documents.CommonbaseInfo;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.CmdServiceLogManager;
import com.pelvora.wnam.manager.CommonbaseInfoManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.reports.DatabaseInfo;
import com.pelvora.wnam.services.commonbase.CommonbaseService;
import com.pelvora.wnam.services.system.SystemService;
import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class DatabaseController extends BaseController {

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private SettingsManager settingsManager;

	@Autowired
	private CmdServiceLogManager cmdServiceLogManager;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private FlowManager flowManager;
	
	@Autowired
	private CommonbaseInfoManager commonbaseInfomanager;

	@Autowired
	private CommonbaseService commonbaseService;

	@Autowired
	private AccessServerManager accessServerManager;
	
	@Autowired
	private SiteManager siteManager;
	
	@Autowired
	private WirelessAccessPointManager wapManager;
	
	@Autowired
	private SystemService systemService;

	@RequestMapping(method = RequestMethod.GET, value = "/database")
	public String get(ModelMap model) {
		Settings settings = settingsManager.find();
		List<DatabaseInfo> dbi = commonbaseInfomanager.getDatabaseStatistics();
		DatabaseInfo summary_info = new DatabaseInfo();
		// The summary adds up count, size and disk size over all rows, using the long getters. For
		// example, sizes 100 and 250 give 350. With an empty list the summary keeps the default
		// DatabaseInfo values.
		for (DatabaseInfo d : dbi) {
			summary_info.setCount(summary_info.getCount() + d.getCount());
			summary_info.setSize(summary_info.getSizeL() + d.getSizeL());
			summary_info.setDiskSize(summary_info.getDiskSizeL() + d.getDiskSizeL());
		}
		model.addAttribute("data", dbi);
		model.addAttribute("summary", summary_info);

		model.addAttribute("autoclean", settings.getAutoclean());
		model.addAttribute("noauthlog", settings.getNoauthlog());
		model.addAttribute("noadlog", settings.getNoadlog());
		model.addAttribute("commonbase", settings.getCommonbaseSettings());
		CommonbaseInfo cbi = commonbaseInfomanager.find();
		// The live cache size from the service overwrites the field on the loaded CommonbaseInfo
		// for display. This method does not save it.
		cbi.setCacheSize(commonbaseService.getCacheSize());
		model.addAttribute("commonbaseInfo", cbi);
		// The database name shown is a fixed string.
		model.addAttribute("db_name", "wnam_db");
		model.addAttribute("nfdump", flowManager.getNfdumpStat());
		model.addAttribute("cluster", systemService.getClusterInfo());
		return "database";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/database")
	@ResponseBody
	public void clear(@RequestParam(value = "customers", required = false) Boolean customers, @RequestParam(value = "sessions", required = false) Boolean sessions,
			@RequestParam(value = "cmdlogs", required = false) Boolean cmdlogs, @RequestParam(value = "flows", required = false) Boolean flows,
			@RequestParam("toDelete") String toDelete, @RequestParam(value="startDate", required=false) String startDate, 
			@RequestParam(value="endDate", required=false) String endDate) throws Exception {
		// All four flags are optional, but a request with none of them is rejected. The exception
		// reaches handleException and becomes a 500 page with the message.
		if (customers == null && sessions == null && cmdlogs == null && flows == null)
			throw new Exception("Не выбраны данные для удаления");
		// "fromto" needs both dates. They are parsed with DateUtils' format, and a ParseException
		// propagates to the handler.
		if ("fromto".equals(toDelete)) {
			if (startDate == null || startDate.isEmpty() || endDate == null || endDate.isEmpty())
				throw new Exception("Не выбран диапазон удаления");
			Date date1 = DateUtils.getDateFormat().parse(startDate);
			Date date2 = DateUtils.getDateFormat().parse(endDate);
			// Deletions run one by one in the order customers, sessions, command logs, flows, each
			// through its own manager call.
			if (customers != null && customers)
				customerManager.deleteFromPeriod(date1, date2);
			if (sessions != null && sessions)
				sessionManager.deleteFromPeriod(date1, date2);
			if (cmdlogs != null && cmdlogs)
				cmdServiceLogManager.deleteFromPeriod(date1, date2);
			if (flows != null && flows)
				flowManager.deleteFromPeriod(date1, date2);
		} else if ("all".equals(toDelete)) {
			// "all" calls deleteAll on each selected manager, ignoring any dates sent.
			if (customers != null && customers)
				customerManager.deleteAll();
			if (sessions != null && sessions)
				sessionManager.deleteAll();
			if (cmdlogs != null && cmdlogs)
				cmdServiceLogManager.deleteAll();
			if (flows != null && flows)
				flowManager.deleteAll();
		} else
			throw new Exception("Не выбран тип удаления");
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/database/flushcache")
	@ResponseBody
	public String databaseFlush() {
		// Flushes the access server, site and WAP caches in that order and reports each return
		// value in the reply text.
		return "Cache flushed; as: " + accessServerManager.flushCache() +
				", site: " + siteManager.flushCache() +
				", wap: " + wapManager.flushCache();
	}

	@RequestMapping(method = RequestMethod.POST, value = "/autocleanup")
	public String autocleanup(@RequestParam(value = "autoclean", required = false) String autoclean, @RequestParam(value = "noauthlog", required = false) String noauthlog,
			@RequestParam(value = "noadlog", required = false) String noadlog) {
		Settings settings = settingsManager.find();
		// A missing autoclean value is stored as "0".
		if (autoclean != null)
			settings.setAutoclean(autoclean);
		else
			settings.setAutoclean("0");
		// Only the exact value "on" enables the switch. A missing or other value turns it off, in
		// both the live log manager and the stored settings.
		if ("on".equals(noauthlog)) {
			cmdServiceLogManager.setNoAuthLog(true);
			settings.setNoauthlog("on");
		} else {
			cmdServiceLogManager.setNoAuthLog(false);
			settings.setNoauthlog("off");
		}
		if ("on".equals(noadlog)) {
			cmdServiceLogManager.setNoAdLog(true);
			settings.setNoadlog("on");
		} else {
			cmdServiceLogManager.setNoAdLog(false);
			settings.setNoadlog("off");
		}
		settingsManager.update(settings);
		// The relative redirect sends the browser back to the /wnam/database page.
		return "redirect:database";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/commonbase")
	@ResponseBody
	public void commonbase(@ModelAttribute CommonbaseSettings commonbaseSettings) {
		Settings settings = settingsManager.find();
		settings.setCommonbaseSettings(commonbaseSettings);
		settingsManager.update(settings);
		commonbaseService.updateSettings(commonbaseSettings);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/commonbase/sync")
	@ResponseBody
	public CommonbaseInfo commonbaseSync() throws WnamException {
		// Posts every customer to the common base, then returns CommonbaseInfo as read after that
		// call.
		commonbaseService.postAllCustomers();
		return commonbaseInfomanager.find();
	}

	@RequestMapping(method = RequestMethod.POST, value = "/commonbase/flush")
	@ResponseBody
	public CommonbaseInfo commonbaseFlush() {
		// After flushing, it returns freshly read CommonbaseInfo for the client.
		commonbaseService.flushCache();
		return commonbaseInfomanager.find();
	}

}
