/*
 * Adapts a SchedulerTask for display in one language. Plain getters pass through to the task. The
 * label getters build localized text from Messages keys formed from a fixed prefix plus the enum
 * value. The user name comes from the caller rather than from the task, and lang is fixed at
 * construction.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.services.Messages;

public class SchedulerTaskWrapper {
	private final String lang;
	private SchedulerTask task;
	private String userName;
	
	public SchedulerTaskWrapper(SchedulerTask task, String userName, String lang) {
		this.task = task;
		this.userName = userName;
		this.lang = lang;
	}
	public SchedulerTask.ScheduleType getSchedule() {
		return task.getSchedule();
	}

	public SchedulerTask.RecipientType getRecipient() {
		return task.getRecipient();
	}

	public String getId() {
		return task.getId();
	}

	public String getCron() {
		return task.getCron();
	}

	public String getUser() {
		return task.getUser();
	}

	public String getReport() {
		return task.getReport();
	}
	
	public String getScheduleLabel() {
		// A null schedule yields an empty label instead of a lookup with a key ending in "null".
		if (task.getSchedule() == null) {
			return "";
		}
		if (task.getSchedule() == SchedulerTask.ScheduleType.CRON) {
			// For CRON only, the cron expression is appended after the localized name, separated
			// by a space.
			return Messages.getString("schedulertasks.scheduleType." + task.getSchedule(), lang) + " " + task.getCron();
		}
		return Messages.getString("schedulertasks.scheduleType." + task.getSchedule(), lang);
	}
	public String getRecipientLabel() {
		if (task.getRecipient() == null) {
			return "";
		}
		if (task.getRecipient() == SchedulerTask.RecipientType.USER) {
			// Only the USER recipient type appends a name, and it uses the wrapper's userName, not
			// task.getUser().
			return Messages.getString("schedulertasks.recipientType." + task.getRecipient(), lang) + " " + getUserName();
		}
		return Messages.getString("schedulertasks.recipientType." + task.getRecipient(), lang);
	}

	public String getUserName() {
		return userName;
	}
	
	public String getReportName() {
		if (task.getReportType() == null) {
			return "";
		}
		// Uses the same null guard, with keys under the "reporttype." prefix.
		return Messages.getString("reporttype." + task.getReportType(), lang);
	}

}
