/*
 * Parses UTC timestamps in two forms, a compact one without separators and an extended one with
 * dashes, colons and milliseconds. Each returns a Calendar, or null when the text does not match
 * the pattern.
 */
package com.eldaren.email.contact;

import com.eldaren.email.eas.AirSyncDateUtils;
import com.eldaren.email.accountsetup.AppRuntime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateParser {
  private static SimpleDateFormat basicFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",
      AppRuntime.getLocale());
  private static SimpleDateFormat extendedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      AppRuntime.getLocale());

  /**
   * Both parsers are synchronized because the two SimpleDateFormat instances are shared and
   * SimpleDateFormat is not thread-safe. The zone is reset to UTC before every parse.
   */
  public static synchronized Calendar parseBasicDate(String date) {
    basicFormat.setTimeZone(AirSyncDateUtils.UTC);
    Calendar calendar = Calendar.getInstance();
    try {
      calendar.setTime(basicFormat.parse(date));
    } catch (ParseException e) {
      calendar = null;
    }
    return calendar;
  }

  public static synchronized Calendar parseExtendedDate(String date) {
    extendedFormat.setTimeZone(AirSyncDateUtils.UTC);
    Calendar calendar = Calendar.getInstance();
    try {
      calendar.setTime(extendedFormat.parse(date));
    } catch (ParseException e) {
      calendar = null;
    }
    return calendar;
  }
}
