package com.dorvolio.live.client.impl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting in the default time zone; a new format per call, since formats are not thread-safe.
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * Never throws: a null date gives null.
	 */
	public static String fromDateTime(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Null text gives null; text that does not parse throws IllegalArgumentException carrying the
	 * ParseException. Parsing starts at the beginning and may leave trailing text unread.
	 */
	public static Date toDateTime(String text, String pattern) {
		try {
			return text == null ? null : new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException x) {
			throw new IllegalArgumentException("Bad date: " + text, x);
		}
	}

}
