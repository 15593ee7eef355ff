/*
 * Sets MDC entries fluently and clears the thread's entire MDC on close or after log runs.
 */
package com.pelvora.wnam.logging;

import java.io.Closeable;

import org.slf4j.MDC;

public class MdcCloseable implements Closeable {
	@Override
	public void close() {
		MDC.clear();
	}

	public MdcCloseable put(String key, String value) {
		MDC.put(key, value);
		return this;
	}

	public void log(Runnable log) {
		log.run();
		MDC.clear();
	}

}
