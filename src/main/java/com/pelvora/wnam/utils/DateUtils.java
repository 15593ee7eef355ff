/*
 * Supplies per-thread SimpleDateFormat instances for the program's fixed date patterns, and picks
 * a time step with matching label formats for a span. Each pattern lives in its own ThreadLocal,
 * so a thread always reuses one instance and no two threads share one, since SimpleDateFormat
 * keeps mutable state while parsing and formatting. calcPeriod and getPeriodFormats use the same
 * threshold ladder, so changing one means changing the other.
 */
package com.pelvora.wnam.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Each instance is created lazily on a thread's first get() and then lives as long as that
	 * thread.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("dd.MM.yyyy");
	});

	private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = ThreadLocal.withInitial(() -> {
		SimpleDateFormat tfmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// Lenient parsing rolls out-of-range fields over instead of failing, so a day of 32 moves
		// into the next month.
		tfmt.setLenient(true);
		return tfmt;
	});

	private static final ThreadLocal<SimpleDateFormat> yandexDateFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("yyyy-MM-dd");
	});

	private static final ThreadLocal<SimpleDateFormat> yandexDateTimeFormat = ThreadLocal.withInitial(() -> {
		// XXX prints the zone offset in the +03:00 form, or Z for UTC, and parsing expects the
		// same form.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	});

	private static final ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("HH:mm:ss");
	});

	private static final ThreadLocal<SimpleDateFormat> logFormat = ThreadLocal.withInitial(() -> {
		SimpleDateFormat tfmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
		tfmt.setLenient(true);
		return tfmt;
	});

	private static final ThreadLocal<SimpleDateFormat> nfdumpFormat = ThreadLocal.withInitial(() -> {
		SimpleDateFormat tfmt = new SimpleDateFormat("yyyy/MM/dd.HH:mm:ss");
		tfmt.setLenient(true);
		return tfmt;
	});

	/**
	 * Returns the calling thread's own instance; passing it to another thread gives up the
	 * per-thread separation.
	 */
	public static SimpleDateFormat getDateFormat() {
		return dateFormat.get();
	}

	public static SimpleDateFormat getDateTimeFormat() {
		return dateTimeFormat.get();
	}

	public static SimpleDateFormat getYandexDateFormat() {
		return yandexDateFormat.get();
	}

	public static SimpleDateFormat getYandexDateTimeFormat() {
		return yandexDateTimeFormat.get();
	}

	public static SimpleDateFormat getNfdumpFormat() {
		return nfdumpFormat.get();
	}

	private static final ThreadLocal<SimpleDateFormat> nfdumpOutFormat = ThreadLocal.withInitial(() -> {
		SimpleDateFormat tfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		tfmt.setLenient(true);
		return tfmt;
	});

	public static SimpleDateFormat getNfdumpOutFormat() {
		return nfdumpOutFormat.get();
	}

	public static SimpleDateFormat getTimeFormat() {
		return timeFormat.get();
	}

	/**
	 * Zero means no timestamp and gives an empty string; any other value is read as epoch
	 * milliseconds, which DateFormat.format accepts as a Number.
	 */
	public static String dtf(long d) {
		if (d == 0)
			return "";

		return getDateTimeFormat().format(d);
	}

	public static SimpleDateFormat getLogFormat() {
		return logFormat.get();
	}

	/**
	 * Maps a span to a step in milliseconds; the thresholds step in units of which 24 make a day,
	 * e.g. 48 falls in the <= 7*24 branch and yields 43,200,000 ms (12 hours), while 1 or less,
	 * including zero and negatives, gets the 5-minute step.
	 */
	public static long calcPeriod(long allPeriod) {

		long period;

		if (allPeriod <= 1) {
			period = 5 * 60 * 1000; // 5 мин
		}
		else if (allPeriod <= 6) {
			period = 30 * 60 * 1000; // 30 мин
		}
		else if (allPeriod <= 12) {
			period = 60 * 60 * 1000; // 1 час
		}
		else if (allPeriod <= 24) {
			period = 2 * 60 * 60 * 1000; // 2 часа
		}
		else if (allPeriod <= 7 * 24) {
			period = 12 * 60 * 60 * 1000;  // 12 часов
		}
		else if (allPeriod <= 30 * 24) {
			period = 24 * 60 * 60 * 1000; // 1 сутки
		}
		else if (allPeriod <= 90 * 24) {
			period = 3 * 24 * 60 * 60 * 1000; // 3 суток
		}
		else if (allPeriod <= 180 * 24) {
			period = 7 * 24 * 60 * 60 * 1000; // 1 неделя
		}
		else if (allPeriod <= 360 * 24) {
			period = 14 * 24 * 60 * 60 * 1000; // 2 недели
		}
		else {
			// The L makes this product long: 30*24*60*60*1000 is 2,592,000,000, beyond int's
			// 2,147,483,647, while the 14-day step above (1,209,600,000) still fits in int.
			period = 30L * 24 * 60 * 60 * 1000; // 1 месяц
		}
		return period;
	}

    public static long trimDate(long date) {
    	// Truncating at DAY_OF_MONTH zeroes hours, minutes, seconds and milliseconds in the JVM
    	// default time zone, giving local midnight of the same day.
    	return org.apache.commons.lang3.time.DateUtils.truncate(new Date(date), java.util.Calendar.DAY_OF_MONTH).getTime();
    }

	/**
	 * Immutable pair of a step length and two formats that getPeriodFormats chooses together for
	 * that step.
	 */
	public static class PeriodFormats {
		private final long period;
		private final SimpleDateFormat format1, format2;
		public PeriodFormats(long period, SimpleDateFormat format1, SimpleDateFormat format2) {
			this.period = period;
			this.format1 = format1;
			this.format2 = format2;
		}
		public long getPeriod() {
			return period;
		}
		public SimpleDateFormat getFormat1() {
			return format1;
		}
		public SimpleDateFormat getFormat2() {
			return format2;
		}
	}

	/**
	 * Same thresholds and steps as calcPeriod; spans up to 7*24 pair the date-time format with the
	 * time-only one, longer spans use the date-only format for both. The formats are the calling
	 * thread's instances, so the returned object should stay on that thread.
	 */
	public static PeriodFormats getPeriodFormats(long allPeriod) {

		SimpleDateFormat dateFormat = DateUtils.getDateFormat();
		SimpleDateFormat dateTimeFormat = DateUtils.getDateTimeFormat();
		SimpleDateFormat timeFormat = DateUtils.getTimeFormat();

		long period;
		SimpleDateFormat format1, format2;
		if (allPeriod <= 1) {
			period = 5 * 60 * 1000; // 5 мин
			format1 = dateTimeFormat;
			format2 = timeFormat;
		}
		else if (allPeriod <= 6) {
			period = 30 * 60 * 1000; // 30 мин
			format1 = dateTimeFormat;
			format2 = timeFormat;
		}
		else if (allPeriod <= 12) {
			period = 60 * 60 * 1000; // 1 час
			format1 = dateTimeFormat;
			format2 = timeFormat;
		}
		else if (allPeriod <= 24) {
			period = 2 * 60 * 60 * 1000; // 2 часа
			format1 = dateTimeFormat;
			format2 = timeFormat;
		}
		else if (allPeriod <= 7 * 24) {
			period = 12 * 60 * 60 * 1000; // 12 часов
			format1 = dateTimeFormat;
			format2 = timeFormat;
		}
		else if (allPeriod <= 30 * 24) {
			period = 24 * 60 * 60 * 1000; // 1 сутки
			format1 = dateFormat;
			format2 = dateFormat;
		}
		else if (allPeriod <= 90 * 24) {
			period = 3 * 24 * 60 * 60 * 1000; // 3 суток
			format1 = dateFormat;
			format2 = dateFormat;
		}
		else if (allPeriod <= 180 * 24) {
			period = 7 * 24 * 60 * 60 * 1000; // 1 неделя
			format1 = dateFormat;
			format2 = dateFormat;
		}
		else if (allPeriod <= 360 * 24) {
			period = 14 * 24 * 60 * 60 * 1000; // 2 недели
			format1 = dateFormat;
			format2 = dateFormat;
		}
		else {
			period = 30L * 24 * 60 * 60 * 1000; // 1 месяц
			format1 = dateFormat;
			format2 = dateFormat;
		}
		return new PeriodFormats(period, format1, format2);
	}

}
