/*
 * Properties whose put and setProperty skip null values: each such call logs the key at debug
 * level, prints the current stack trace to standard error and returns null without storing
 * anything, where the underlying map would otherwise throw.
 */
package com.pelvora.wnam.utils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties without null values
 */
public class WnamProperties extends Properties {

	private static final long serialVersionUID = 435634575436753478L;

	protected Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public synchronized Object setProperty(String key, String value) {
		if (value == null) {
			log.debug("setProperty: null value for key '" + key + "'");
			Thread.dumpStack();
			return null;
		}

		return super.setProperty(key, value);
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		if (value == null) {
			log.debug("put: null value for key '" + key + "'");
			Thread.dumpStack();
			return null;
		}

		return super.put(key, value);
	}

}
