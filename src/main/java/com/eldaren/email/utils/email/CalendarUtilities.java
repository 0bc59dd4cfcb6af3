package com.eldaren.email.utils.email;

import com.eldaren.email.eas.AirSyncDateUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utilities for parsing UTC date strings into Calendar objects.
 */
public class CalendarUtilities {
    private static SimpleDateFormat compactUtcFormat =
        new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", UIEnvironmentUtils.getLocale());
    private static SimpleDateFormat isoUtcFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UIEnvironmentUtils.getLocale());

    /**
     * Parse a UTC String in the format yyyyMMdd'T'HHmmss'Z' into a Calendar object,
     * or null if it can't be parsed
     */
    public static synchronized Calendar parseCompactUtc(String dateString){
        // The format objects are shared, so the zone is set on every call. This makes the string
        // read as UTC whatever the device's default zone is.
        compactUtcFormat.setTimeZone(AirSyncDateUtils.UTC);
        Calendar callback = Calendar.getInstance();
        try{
            callback.setTime(compactUtcFormat.parse(dateString));
        }catch(ParseException e){
            // Input that does not match the pattern gives null instead of an exception, so callers
            // must check for null.
            callback = null;
        }
        return callback;
    }
    /**
     * Same contract as parseCompactUtc, but for the pattern "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" with
     * milliseconds. Returns null when the string can't be parsed.
     */
    public static synchronized Calendar parseIsoUtc(String dateString){
        isoUtcFormat.setTimeZone(AirSyncDateUtils.UTC);
        Calendar callback = Calendar.getInstance();
        try{
            callback.setTime(isoUtcFormat.parse(dateString));
        }catch(ParseException e){
            callback = null;
        }
        return callback;
    }
}
