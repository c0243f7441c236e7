package com.soldetix.muse.proxy.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date utilities.
 */
public class MuseProxyDateUtils {

	
	/**
	 * The pattern has no zone designator, so output follows whatever zone the formatter uses (the
	 * JVM default here).
	 */
	public static final String DEFAULT_ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String DEFAULT_ISO8601_NO_TIME_FORMAT = "yyyy-MM-dd";
	public static final String ISO8601_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd z";

	/**
	 * Result of compareDatesAsTimestampsWithoutMilliseconds; ties are reported only when both
	 * values fall in the same whole second.
	 */
	public enum DateComparisonResult {
		FIRST_IS_GREATER, ARE_EQUAL, SECOND_IS_GREATER
	};

	public static String UTC_TIMEZONE_IDENTIFIER = "UTC";
	public static java.util.TimeZone UTC_TIMEZONE = null;

	static {
		try {
			// UTC_TIMEZONE stays null if this lookup throws, so callers that read it cannot assume
			// a value.
			UTC_TIMEZONE = java.util.TimeZone.getTimeZone(UTC_TIMEZONE_IDENTIFIER);
		} catch (Throwable th) {
			// do nothing
		}
	}

	/** 
	 * This method converts a date in long format to a date 
	 * in string format following the specified format.
	 * @param timestamp The date to be converted to string.  
	 * @param dateFormat The format you want the output string to have.
	 * @param locale The language of the OS.
	 * @param timeZoneID The time zone of the OS.
	 * @return Returns a representation of the specified timestamp in the required format 
	 */
	public static String getDateString(Long timestamp, String dateFormat, Locale locale, String timeZoneID) {
		String output = "";
		// A new formatter per call because SimpleDateFormat is not thread-safe; an invalid pattern
		// throws here, outside the try.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat,locale);
        // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		try {
			// A null timestamp raises NullPointerException here and yields the empty string.
			Date date = new Date(timestamp.longValue());
			output = simpleDateFormat.format(date);
		}
		catch (Exception e){
			output = "";
		}
		return output;
	}

	/** 
	 * This method converts a date in long as string format to a date 
	 * in ISO8601 string format.
	 * @param timestamp The date to be converted to string.  
	 * @return Returns a representation of the specified timestamp in the required format 
	 */
	public static String getISO8601Date(String timestamp) {
		String output = "";
		if (timestamp == null || timestamp.length() == 0) {
			//the timestamp is null or empty: return a default result
			return output;
		}
		//parse the timestamp as a long value
		long timestampLong = -1L;
		try {
			// Only a plain decimal epoch-millisecond count is accepted; anything else, including
			// overflow past Long range, returns the empty string.
			timestampLong = Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			return output;
		}
		//return the date using this long value
		return getISO8601Date(Long.valueOf(timestampLong));
	}

	/** 
	 * This method converts a date in long format to a date 
	 * in ISO8601 string format.
	 * @param timestamp The date to be converted to string.  
	 * @return Returns a representation of the specified timestamp in the required format 
	 */
	public static String getISO8601Date(Long timestamp) {
		String output = "";
		// Uses the JVM default zone and locale, so the same timestamp can print differently on
		// another host.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_ISO8601_FORMAT);
		try {
			Date date = new Date(timestamp.longValue());
			output = simpleDateFormat.format(date);
		}
		catch (Exception e){
			output = "";
		}
		return output;
	}


	/** 
	 * This method formats a date following the specified format
	 * @param date The date to be formatted
	 * @param format The format
	 * @return Returns the date as string in the specified format
	 */
	public static String formatDate(Date date, String format) {
		String output = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		try {
			output = simpleDateFormat.format(date);
		}
		catch (Exception e){
			output = "";
		}
		return output;
	}

	/** 
	 * This method formats a date following the specified format
	 * @param date The date to be formatted
	 * @param format The format
	 * @param timeZone Timezone to be used
	 * @return Returns the date as string in the specified format
	 */
	public static String formatDate(Date date, String format, TimeZone timeZone) {
		String output = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		if (timeZone == null) {
			//use the default timezone
			timeZone = TimeZone.getDefault();
		}
		// The calendar is set before the pattern so formatting uses the requested zone; a null
		// zone means the JVM default.
		simpleDateFormat.setCalendar(Calendar.getInstance(timeZone));
		simpleDateFormat.applyPattern(format);
		try {
			output = simpleDateFormat.format(date);
		}
		catch (Exception e){
			output = "";
		}
		return output;
	}

	/**
	 * Method which creates a Date object from a string which has the given date format.
	 * @param dateString A string which represents a date.
	 * @param dateFormat The format of the input date string.
	 * @param locale Default Locale.
	 * @param timeZoneID Default time zone.
     * @return date or null (if parsing fails)
	 */

	public static final Date getDateFromString (String dateString, String dateFormat, Locale locale, String timeZoneID) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat,locale);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		try {
			// parse is lenient by default and reads only a leading match, so trailing text is
			// ignored; null is returned on failure.
			return simpleDateFormat.parse(dateString);
		}
		catch (Exception e){
			return null;
		}
	}

	/**
	 * This method allows to compare two timestamp without milliseconds.  
	 * @param timeStampDate1 First timestamp.
	 * @param timeStampDate2 Last timestamp.
	 * @return the relationship between the two dates
	 */
	public static DateComparisonResult compareDatesAsTimestampsWithoutMilliseconds (long timeStampDate1, long timeStampDate2) {
		//remove the milliseconds from the dates
		timeStampDate1 = (timeStampDate1 / 1000) * 1000;
		// Integer division truncates toward zero, so negative values round up: -1500 becomes -1000
		// while 1500 becomes 1000.
		timeStampDate2 = (timeStampDate2 / 1000) * 1000;
		
		//compute the relationship
		if (timeStampDate1 > timeStampDate2) {
			return DateComparisonResult.FIRST_IS_GREATER;
		} else if (timeStampDate1 == timeStampDate2) {
			return DateComparisonResult.ARE_EQUAL;
		}
		return DateComparisonResult.SECOND_IS_GREATER;
	}
	
	/**
	 * Returns the string having the format <num_of_days> + " " + (days | day), e.g.: "1 day", "3 days".
	 * @param timeStamp - timestamp in milliseconds
	 */
	public static String formatTimestampToDaysString (long timeStamp) {
		// Converts by truncation: 129600000 ms (1.5 days) gives 1; anything under a day, or
		// negative, gives the empty string.
		long numberOfDays = TimeUnit.DAYS.convert(timeStamp, TimeUnit.MILLISECONDS);
		if (numberOfDays > 0) {
			if (numberOfDays == 1) {
				return numberOfDays + " day";
			}
			return numberOfDays + " days";
		}
		return "";
	}
	
}
