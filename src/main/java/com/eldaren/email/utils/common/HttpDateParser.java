/*
 * Parses an HTTP date string by trying three US-locale formats in turn, and returns null when none
 * of them matches.
 */
package com.eldaren.email.utils.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateParser {
	public static Date parseHttpDate(String dateString) {
		Date date = null;
		try {
			// A later pattern is tried only after the earlier one throws.
			date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(dateString);
		} catch (ParseException ignore) {
			try {
				date = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z", Locale.US).parse(dateString);
			} catch (ParseException ignoreAgain) {
				try {
					// This last pattern has no zone field, so the time is read as GMT.
					DateFormat parser =  new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
					parser.setTimeZone(TimeZone.getTimeZone("GMT"));
					date = parser.parse(dateString);
				} catch (ParseException ignoreLast) {
					date = null;
				}
			}
		}

		return date;
	}
}
