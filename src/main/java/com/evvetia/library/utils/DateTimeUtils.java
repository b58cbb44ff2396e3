package com.evvetia.library.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeUtils {
	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	public static String addLeadingZero(int number) {
		return (number < 10)? "0" + number: "" + number;
	}
	
	/**
	 * Get current UTC TimeInSeconds without adjustments
	 * @return Time In Seconds
	 */
	public static long getTimeSeconds() {
		return getTimeSeconds(0L);
	}
	
	/**
	 * Get current UTC TimeInSeconds with adjustments
	 * @param delta Adjustments to add to current time
	 * @return Time In Seconds Adjusted
	 */
	public static long getTimeSeconds(long delta) {
		// Epoch milliseconds do not depend on the time zone, so the default Calendar is enough.
		// The result is truncated to whole seconds, and delta is in seconds.
		long result = 0L;
		
		Calendar c = Calendar.getInstance();
		result = c.getTimeInMillis();
		result = result / 1000;
		
		return result + delta;
	}

	/**
	 * Get current UTC date and time in standard w3c format
	 * @return UTC String
	 */
	public static String getW3CDate() {
		return getW3CDate(0L);
	}
	
	/**
	 * Get current UTC date and time in standard w3c format with adjustments
	 * @param delta Adjustments to add to current time
	 * @return UTC String Adjusted
	 */
	public static String getW3CDate(long delta) {
		// Here delta is in milliseconds, unlike getTimeSeconds. For example, 60000 moves the
		// result one minute ahead.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(c.getTimeInMillis() + delta);
		
		String yyyy = c.get(Calendar.YEAR) + "";
		// Calendar.MONTH is zero-based.
		String mm = addLeadingZero(c.get(Calendar.MONTH) + 1);
		String dd = addLeadingZero(c.get(Calendar.DAY_OF_MONTH));
		String hh = addLeadingZero(c.get(Calendar.HOUR_OF_DAY));
		String mn = addLeadingZero(c.get(Calendar.MINUTE));
		String ss = addLeadingZero(c.get(Calendar.SECOND));
		
		return yyyy + "-" + mm + "-" + dd + "T" + hh + ":" + mn + ":" + ss + "Z";
	}
}
