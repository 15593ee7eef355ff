/*
 * Static helpers over SLF4J MDC: put takes alternating key and value arguments, and mdc returns an
 * MdcCloseable that clears the MDC.
 */
package com.pelvora.wnam.logging;

import org.slf4j.MDC;

public class Mdc {
	public static void put(String... params) {
		for (int i = 0; i < params.length; i += 2) {
			MDC.put(params[i], params[i + 1]);
		}
	}

	public static void clear() {
		MDC.clear();
	}

	public static MdcCloseable mdc() {
		return new MdcCloseable();
	}

	public static MdcCloseable mdc(String key, String value) {
		MdcCloseable mdc = new MdcCloseable();
		return mdc.put(key, value);
	}
}
