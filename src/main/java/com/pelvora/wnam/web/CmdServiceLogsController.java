/*
 * Serves the log viewer under /wnam/logs. The page lists sites and the stored filter, and log data
 * comes both from a GET and from a messaging endpoint whose reply goes to /topic/logs subscribers.
 * Both return logManager.getLogData(). A POST saves a new filter in the settings and applies it to
 * LogManager.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Settings;
import com.pelvora.wnam.documents.LogFilter;
import com.pelvora.wnam.logging.LogManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam/logs")
public class CmdServiceLogsController extends BaseController {

	@Autowired
	private LogManager logManager;

	@Autowired
	private SettingsManager settingsManager;
	
	@Autowired
	private SiteManager siteManager;

	/**
	 * Being protected, this can be overridden by a subclass to render a different view with the
	 * same model.
	 */
	protected String getPageName() {
		return "logs";
	}

	@RequestMapping(method = RequestMethod.GET)
	public String get(ModelMap model) {
		model.addAttribute("sites", siteManager.findAll());
		model.addAttribute("logFilter", settingsManager.find().getLogFilter());
		return getPageName();
	}

	@RequestMapping(method = RequestMethod.GET, value = "/data")
	@ResponseBody
	public String getLogs() {
		return logManager.getLogData();
	}

	/**
	 * The reply is sent to the broker destination /topic/logs, so every subscriber receives it,
	 * not only the sender.
	 */
	@MessageMapping("/log-data")
	@SendTo("/topic/logs")
	public String getLog() {
		return logManager.getLogData();
	}

	@RequestMapping(value = "/filter", method = RequestMethod.POST)
	@ResponseBody
	public void updateFilter(LogFilter logFilter) {
		Settings settings = settingsManager.find();
		settings.setLogFilter(logFilter);
		settingsManager.update(settings);
		logManager.setLogFilter(settings.getLogFilter());
	}

}
