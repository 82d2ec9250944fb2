/*
 * Turns epoch-millisecond timestamps into display strings and into the start or end instants of
 * minutes, hours, days, months and years, and parses dd/MM/yyyy and yyyy/MM/dd dates. Formatting
 * goes through shared SimpleDateFormat instances set to Europe/Amsterdam in the static block. The
 * boundary methods instead build a fresh Calendar in the JVM default time zone, so the two agree
 * only when that default is Amsterdam. End of minute, hour and day are derived from the begin-of
 * methods applied to a later instant, while month and year ends set their fields directly and log
 * input and result through format.
 */
package com.evrario.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public class TimeUtil {
	/**
	 * Written at info by the month and year boundary methods and at fine by isDuringDay.
	 */
	private static final Logger log = Logger.getLogger(TimeUtil.class.getName());
	
	// Time units.
    public static final long MSECS_PER_SECOND = 1000L;
    public static final long MSECS_PER_MINUTE = MSECS_PER_SECOND * 60;
    public static final long MSECS_PER_HOUR = MSECS_PER_MINUTE * 60;
    public static final long MSECS_PER_DAY = MSECS_PER_HOUR * 24;
    public static final long MSECS_PER_WEEK = MSECS_PER_DAY * 7;
    /**
     * Counts 365 days, so a leap year runs one MSECS_PER_DAY longer; like MSECS_PER_DAY it assumes
     * 24-hour days and ignores clock changes.
     */
    public static final long MSECS_PER_YEAR = MSECS_PER_DAY * 365;
	
	/**
	 * The ugly patterns have no separators and run from largest to smallest unit, so their strings
	 * sort in time order: 5 March 2024 14:07 gives "202403051407" against "05-03-2024 14:07" from
	 * minuteFormat.
	 */
	private static final String format =            "yyyy/MM/dd HH:mm:ss";
	private static final String yearFormat =        "yyyy";
	private static final String uglyYearFormat =    "yyyy";
	private static final String monthFormat =       "MM-yyyy";
	private static final String uglyMonthFormat =   "yyyyMM";
	private static final String dayFormat =         "dd-MM-yyyy";
	private static final String uglyDayFormat =     "yyyyMMdd";
	private static final String hourFormat =        "dd-MM-yyyy HH";
	private static final String uglyHourFormat =    "yyyyMMddHH";
	private static final String minuteFormat =      "dd-MM-yyyy HH:mm";
	private static final String uglyMinuteFormat =  "yyyyMMddHHmm";
	private static final String formatMillis =      "dd-MM-yyyy HH:mm:ss.SSS";

	private static final String timeZone = "Europe/Amsterdam";
	private static final SimpleDateFormat formatter = new SimpleDateFormat(format);
	private static final SimpleDateFormat yearFormatter = new SimpleDateFormat(yearFormat);
	private static final SimpleDateFormat uglyYearFormatter = new SimpleDateFormat(uglyYearFormat);
	private static final SimpleDateFormat monthFormatter = new SimpleDateFormat(monthFormat);
	private static final SimpleDateFormat uglyMonthFormatter = new SimpleDateFormat(uglyMonthFormat);
	private static final SimpleDateFormat dayFormatter = new SimpleDateFormat(dayFormat);
	private static final SimpleDateFormat uglyDayFormatter = new SimpleDateFormat(uglyDayFormat);
	private static final SimpleDateFormat hourFormatter = new SimpleDateFormat(hourFormat);
	private static final SimpleDateFormat uglyHourFormatter = new SimpleDateFormat(uglyHourFormat);
	private static final SimpleDateFormat minuteFormatter = new SimpleDateFormat(minuteFormat);
	private static final SimpleDateFormat uglyMinuteFormatter = new SimpleDateFormat(uglyMinuteFormat);
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat sdfInternal = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Not given a zone in the static block, so it prints in the JVM default zone, unlike the other
	 * formatters.
	 */
	private static final SimpleDateFormat formatterMillis = new SimpleDateFormat(formatMillis);
	
	static {
		// Fixing the zone keeps formatted output the same whatever zone the device is set to.
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		yearFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		uglyYearFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		monthFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		uglyMonthFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		dayFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		uglyDayFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		hourFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		uglyHourFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));		
		minuteFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		uglyMinuteFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));

		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		sdfInternal.setTimeZone(TimeZone.getTimeZone(timeZone));
	}
	
	public static String format(long timestamp) {
		return formatter.format(new Date(timestamp));
	}

	public static String formatYear(long timestamp) {
		return yearFormatter.format(new Date(timestamp));
	}
	
	public static String formatUglyYear(long timestamp) {
		return uglyYearFormatter.format(new Date(timestamp));
	}

	public static String formatMonth(long timestamp) {
		return monthFormatter.format(new Date(timestamp));
	}
	
	public static String formatUglyMonth(long timestamp) {
		return uglyMonthFormatter.format(new Date(timestamp));
	}

	public static String formatDay(long timestamp) {
		return dayFormatter.format(new Date(timestamp));
	}
	
	public static String formatUglyDay(long timestamp) {
		return uglyDayFormatter.format(new Date(timestamp));
	}
	
	public static String formatHour(long timestamp) {
		return hourFormatter.format(new Date(timestamp));
	}
	
	public static String formatUglyHour(long timestamp) {
		return uglyHourFormatter.format(new Date(timestamp));
	}

	public static String formatMinute(long timestamp) {
		return minuteFormatter.format(new Date(timestamp));
	}
	
	public static String formatUglyMinute(long timestamp) {
		return uglyMinuteFormatter.format(new Date(timestamp));
	}
	
	/**
	 * Truncates to whole minutes in the default zone; e.g. 10:15:42.300 gives 10:15:00.000.
	 */
	public static long getBeginOfMinute(long timestamp) {
		Date timestampDate = new Date(timestamp);
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestampDate);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
	    // Get a date representing the beginning of
	    // this minute (second == msec == 0).
	    Date beginOfMinuteDate = cal.getTime();
	    return beginOfMinuteDate.getTime();
	}

	public static long getEndOfMinute(long timestamp) {
		// Exclusive end, the start of the next minute: 10:15:42.300 plus one minute is
		// 10:16:42.300, truncated to 10:16:00.000.
		return getBeginOfMinute(timestamp + MSECS_PER_MINUTE);
	}

	public static long getBeginOfHour(long timestamp) {
		Date timestampDate = new Date(timestamp);
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestampDate);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
	    // Get a date representing the beginning of
	    // this hour (minute == second == msec == 0).
	    Date beginOfHourDate = cal.getTime();
	    return beginOfHourDate.getTime();
	}

	public static long getEndOfHour(long timestamp) {
		// Adds a fixed 3,600,000 ms before truncating, so 14:20 gives 15:00.
		return getBeginOfHour(timestamp + MSECS_PER_HOUR);
	}

	public static long getBeginOfDay(long timestamp) {
		Date timestampDate = new Date(timestamp);
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestampDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
	    // Get a date representing the beginning of
	    // this day (hour == minute == second == msec == 0).
	    Date beginOfDayDate = cal.getTime();
	    return beginOfDayDate.getTime();
	}

	public static long getEndOfDay(long now) {
		// A calendar day, not 24 hours: a day when clocks fall back lasts 25.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getBeginOfDay(now));
		// The result is exclusive, midnight starting the next day: any time on 5 March gives 6
		// March 00:00:00.000, while month and year ends are inclusive at .999.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	public static long getBeginOfWeek(long timestamp) {
		// Not calendar-aligned: a rolling window of seven 24-hour spans ending at the input, which
		// getEndOfWeek returns unchanged.
		return timestamp - MSECS_PER_WEEK;
	}

	public static long getEndOfWeek(long now) {
		return now;
	}

	public static long getLastMonth(long timestamp) {
		// Exactly 30 days back, e.g. 31 March 12:00 gives 1 March 12:00, regardless of month
		// length.
		return timestamp - (MSECS_PER_DAY * 30);
	}

	public static long getBeginOfMonth(long timestamp) {
		Date timestampDate = new Date(timestamp);
		log.info("getBeginOfMonth input:" + format(timestamp));

		Calendar cal = Calendar.getInstance();
		cal.setTime(timestampDate);
		// Calendar.set only records fields; the instant is recomputed at getTimeInMillis, so every
		// field here applies together.
		cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		
		log.info("getBeginOfMonth result:" + format(cal.getTimeInMillis()));
		return cal.getTimeInMillis();
	}

	public static long getEndOfMonth(long timestamp) {
		Date timestampDate = new Date(timestamp);
		log.info("getEndOfMonth input:" + format(timestamp));
		
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(timestampDate);
        
        // getActualMaximum follows month length and leap years: a February 2024 timestamp gives
        // 29, so the result is 29 Feb 23:59:59.999.
        int daysInMonth = calEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
        calEnd.set(Calendar.DAY_OF_MONTH, daysInMonth);

        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
		
		log.info("getEndOfMonth result:" + format(calEnd.getTimeInMillis()));
        return calEnd.getTimeInMillis();
	}

	public static long getBeginOfYear(long timestamp) {
		Date timestampDate = new Date(timestamp);
		log.info("getBeginOfYear input:" + format(timestamp));
	    
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestampDate);
		// Month and day are both fixed, so the result is 1 January 00:00:00.000 of the input's
		// year in the default zone.
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		
		log.info("getBeginOfYear result:" + format(cal.getTimeInMillis()));
		return cal.getTimeInMillis();
	}

	public static long getEndOfYear(long timestamp) {
		Date timestampDate = new Date(timestamp);
		log.info("getEndOfYear input:" + format(timestamp));
		Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(timestampDate);
        
        calEnd.set(Calendar.MONTH, Calendar.DECEMBER);
        // December always has 31 days, so a fixed day needs no getActualMaximum.
        calEnd.set(Calendar.DAY_OF_MONTH, 31);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);

		log.info("getEndOfYear result:" + format(calEnd.getTimeInMillis()));
        return calEnd.getTimeInMillis();
	}
	
	public static boolean isDuringDay(long timestamp) {
		boolean status = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		
		// Day means hours 7 through 22: 06:59 is false, 22:59 true, 23:00 false. The hour is read
		// in the default zone, while the log line prints Amsterdam time.
		if(cal.get(Calendar.HOUR_OF_DAY) >= 7 && cal.get(Calendar.HOUR_OF_DAY) < 23) {
			log.fine("isDuringDay: true:" + format(timestamp));
			status = true;
		} else {
			log.fine("isDuringDay: false: " + format(timestamp));
		}
			
		return status;
	}

	public static Date parseDate(String timestamp) {
		Date d = null;
		try {
			// Returns null when the text does not parse. SimpleDateFormat is lenient by default,
			// so "31/02/2024" rolls over to 2 March 2024 instead of failing.
			d = sdf.parse(timestamp);
		} catch (ParseException e) {
		}
		
		return d;
	}
	
	public static String formatDate(Date date) {
		// Same pattern and zone as parseDate, so a date formatted here parses back to midnight of
		// that day.
		return sdf.format(date);
	}
	
	public static Date parseInternalDate(String timestamp) {
		Date d = null;
		try {
			// Same null-on-failure and lenient rules as parseDate, with the year first.
			d = sdfInternal.parse(timestamp);
		} catch (ParseException e) {
		}
		
		return d;
	}
	
	public static String formatInternalDate(Date date) {
		return sdfInternal.format(date);
	}

	public static String formatMillis(long timestamp) {
		// Output is in the default zone, since this formatter got no zone.
		return formatterMillis.format(new Date(timestamp));
	}
}
