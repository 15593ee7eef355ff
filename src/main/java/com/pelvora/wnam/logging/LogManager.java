/*
 * Pushes buffered log events to WebSocket subscribers at most once a second and filters which
 * debug messages get logged. MemoryAppender calls fireLogs when events arrive, which sets a flag;
 * a daemon thread started in init checks the flag every second and sends the whole buffer as text
 * to /topic/logs. setLogFilter compiles optional regexes for MAC, IP and phone and stores a site
 * id and a file flag. add uses these to log a message normally, log it with an "ignore" MDC key,
 * or drop it.
 */
package com.pelvora.wnam.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.pelvora.wnam.documents.LogFilter;
import com.pelvora.wnam.manager.SettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Логгер для WebSocket.
 *
 */
@Service
public class LogManager implements Runnable {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private SimpMessagingTemplate template;

	@Autowired
	private SettingsManager settingsManager;

	/**
	 * Set by fireLogs and cleared by the sender thread; compareAndSet folds many events arriving
	 * within one second into a single send.
	 */
	private AtomicBoolean logChange = new AtomicBoolean();

	private Pattern ipPattern;

	private Pattern macPattern;

	private Pattern phonePattern;

	private String siteId;

	private boolean logToFile;

	@PostConstruct
	void init() {
		// Loads the stored filter before the appender hook is installed, so add has filters from
		// startup.
		setLogFilter(settingsManager.find().getLogFilter());

		MemoryAppender.getInstance().setLogSender(this::fireLogs);

		Thread t = new Thread(this, "LogManager");
		// Daemon, so the endless loop does not keep the JVM alive at shutdown.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Уведомление об обновлении логов.
	 */
	private void fireLogs() {
		logChange.compareAndSet(false, true);
	}


	/**
	 * Получение логов в виде текста.
	 */
	public String getLogData() {
		List<LogTO> docList = findAll();
		StringBuilder data = new StringBuilder();
		for (LogTO l : docList) {
			data.append(l.getFormattedMessage()).append("\n");
		}
		return data.toString();
	}

	public List<LogTO> findAll() {
		List<ILoggingEvent> events = MemoryAppender.getInstance().getEvents();
		List<LogTO> list = new ArrayList<>();
		for (ILoggingEvent event : events) {
			// Stays 0 when the event has no caller data; otherwise it is the line of the first
			// stack frame, the logging call site.
			int lineNumber = 0;
			if (event.hasCallerData()) {
				StackTraceElement[] callerData = event.getCallerData();
				if (callerData.length > 0) {
					lineNumber = callerData[0].getLineNumber();
				}
			}
			LogTO cmdLog = new LogTO(new Date(event.getTimeStamp()),
					event.getLoggerName(),
					lineNumber,
					event.getFormattedMessage(),
					event.getMDCPropertyMap());
			list.add(cmdLog);
		}
		return list;
	}

	private Pattern createPattern(String regex) {
		Pattern pattern = null;
		if (!StringUtils.isEmpty(regex)) {
			try {
				pattern = Pattern.compile(regex);
			} catch (Exception e) {
				// An invalid regex leaves the pattern null, which match treats as no filter on
				// that field.
				System.err.println(e.toString());
			}
		}

		return pattern;
	}

	public void setLogFilter(LogFilter logFilter) {
		ipPattern = createPattern(logFilter.getIp());
		macPattern = createPattern(logFilter.getMac());
		phonePattern = createPattern(logFilter.getPhone());
		siteId = logFilter.getSite();
		// getFile() is a Boolean, so null counts as false.
		logToFile = logFilter.getFile() != null && logFilter.getFile();
	}

	/**
	 * Рассылка логов подписчикам при их обновлении, не чаще раза в секунду.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				while (true) {
					if (logChange.compareAndSet(true, false)) {
						template.convertAndSend("/topic/logs", getLogData());
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error(e.toString());
			}
		}
	}

	/**
	 * A null argument or a null pattern passes that field's check, and find matches any substring.
	 * Example: mac "aa:bb:cc" with macPattern "aa:bb" and null ip and phone returns true. A
	 * differing non-null site id fails at once.
	 */
	private boolean match(String mac, String ip, String phone, String siteId) {
		if (siteId != null && this.siteId != null && !this.siteId.equals(siteId)) {
			return false;
		}
		if (mac == null || macPattern == null || macPattern.matcher(mac).find()) {
			if (ip == null || ipPattern == null || ipPattern.matcher(ip).find()) {
				if (phone == null || phonePattern == null) {
					return true;
				} else {
					return phonePattern.matcher(phone).find();
				}
			}
		}
		return false;
	}

	public void add(Logger log, String mac, String ip, String phone, String siteId, String message) {
		if (match(mac, ip, phone, siteId)) {
			log.debug(message);
		} else if (logToFile) {
			MDC.put("ignore", "true");
			try {
				log.debug(message);
			} finally {
				// Removes only "ignore", so the caller's own MDC context is kept.
				MDC.remove("ignore");
			}
		}
	}

}
