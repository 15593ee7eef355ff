package com.pelvora.wnam.reports;

import com.pelvora.wnam.services.Messages;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * The message texts of one language, for report templates: labels.get("reports.period") (or
 * ${labels.reports.period} in a template) gives that message.
 */
public class ReportLabels extends AbstractMap<String, String> {

	private final String language;

	public ReportLabels(String language) {
		this.language = language;
	}

	@Override
	public String get(Object key) {
		return key == null ? null : Messages.getString(key.toString(), language);
	}

	@Override
	public boolean containsKey(Object key) {
		return key != null;
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		return Collections.emptySet();
	}
}
