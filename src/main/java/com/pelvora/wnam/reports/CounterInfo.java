/*
 * Groups one counter type with three Counter values held under day, hour and fivemin. Each is set
 * and read directly, with no checks.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.Counter;
import com.pelvora.wnam.documents.CounterType;

public class CounterInfo {

	private CounterType type;
	private Counter day;
	private Counter hour;
	private Counter fivemin;

	public CounterType getType() {
		return type;
	}

	public void setType(CounterType type) {
		this.type = type;
	}

	public Counter getDay() {
		return day;
	}

	public void setDay(Counter day) {
		this.day = day;
	}

	public Counter getHour() {
		return hour;
	}

	public void setHour(Counter hour) {
		this.hour = hour;
	}

	public Counter getFivemin() {
		return fivemin;
	}

	public void setFivemin(Counter fivemin) {
		this.fivemin = fivemin;
	}
}
