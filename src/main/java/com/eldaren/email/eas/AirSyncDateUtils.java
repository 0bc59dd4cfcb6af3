package com.eldaren.email.eas;

import com.eldaren.email.codec.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Conversions between the ActiveSync calendar encodings (MS-ASCAL) and the device's: date-times,
 * the TIME_ZONE_INFORMATION time zone blob, recurrences and RRULEs, busy and response states.
 */
public class AirSyncDateUtils {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Size of the TIME_ZONE_INFORMATION structure. */
    private static final int TZI_SIZE = 172;
    private static final int TZI_NAME_SIZE = 64;
    private static final int TZI_STANDARD_DATE = 4 + TZI_NAME_SIZE;
    private static final int TZI_STANDARD_BIAS = TZI_STANDARD_DATE + 16;
    private static final int TZI_DAYLIGHT_DATE = TZI_STANDARD_BIAS + 4 + TZI_NAME_SIZE;
    private static final int TZI_DAYLIGHT_BIAS = TZI_DAYLIGHT_DATE + 16;
    private static final long HOUR = 60L * 60 * 1000;

    /** CalendarContract availability values. */
    private static final int AVAILABILITY_BUSY = 0;
    private static final int AVAILABILITY_FREE = 1;
    private static final int AVAILABILITY_TENTATIVE = 2;
    /** EAS BusyStatus values. */
    private static final int BUSY_STATUS_FREE = 0;
    private static final int BUSY_STATUS_TENTATIVE = 1;
    private static final int BUSY_STATUS_BUSY = 2;
    /** CalendarContract attendee status values. */
    private static final int ATTENDEE_STATUS_NONE = 0;
    private static final int ATTENDEE_STATUS_ACCEPTED = 1;
    private static final int ATTENDEE_STATUS_DECLINED = 2;
    private static final int ATTENDEE_STATUS_INVITED = 3;
    private static final int ATTENDEE_STATUS_TENTATIVE = 4;

    /** RRULE day names in the order of the EAS DayOfWeek bits (1 = Sunday ... 64 = Saturday). */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private AirSyncDateUtils() {
    }

    /**
     * A time as the compact EAS date-time, e.g. 20100301T120000Z.
     */
    public static String formatDateTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(UTC);
        return format.format(new Date(time));
    }

    /**
     * The original start of an exception instance, in the same form.
     */
    public static String formatInstanceTime(long time) {
        return formatDateTime(time);
    }

    /**
     * The same wall-clock time as the given UTC time, in the given zone: all-day events are kept
     * at UTC midnight on the device and at local midnight on the server.
     */
    public static long shiftToTimeZone(long time, TimeZone timeZone) {
        GregorianCalendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(time);
        GregorianCalendar local = new GregorianCalendar(timeZone);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
        return local.getTimeInMillis();
    }

    /**
     * EAS BusyStatus to availability: free, tentative, and busy for busy, out of office and
     * working elsewhere.
     */
    public static int toAvailability(int busyStatus) {
        switch (busyStatus) {
            case BUSY_STATUS_FREE:
                return AVAILABILITY_FREE;
            case BUSY_STATUS_TENTATIVE:
                return AVAILABILITY_TENTATIVE;
            default:
                return AVAILABILITY_BUSY;
        }
    }

    /**
     * Availability to EAS BusyStatus; an unknown availability is busy.
     */
    public static int toBusyStatus(Integer availability) {
        if (availability == null) {
            return BUSY_STATUS_BUSY;
        }
        switch (availability) {
            case AVAILABILITY_FREE:
                return BUSY_STATUS_FREE;
            case AVAILABILITY_TENTATIVE:
                return BUSY_STATUS_TENTATIVE;
            default:
                return BUSY_STATUS_BUSY;
        }
    }

    /**
     * The user's attendee status derived from the busy status of an event they attend: busy means
     * accepted, tentative means tentative, anything else is unknown.
     */
    public static int toAttendeeStatus(int busyStatus) {
        switch (busyStatus) {
            case BUSY_STATUS_BUSY:
                return ATTENDEE_STATUS_ACCEPTED;
            case BUSY_STATUS_TENTATIVE:
                return ATTENDEE_STATUS_TENTATIVE;
            default:
                return ATTENDEE_STATUS_NONE;
        }
    }

    /**
     * EAS ResponseType to attendee status: organizer and accepted are accepted, then tentative,
     * declined, and not responded is invited.
     */
    public static int fromResponseType(int responseType) {
        switch (responseType) {
            case 1:
            case 3:
                return ATTENDEE_STATUS_ACCEPTED;
            case 2:
                return ATTENDEE_STATUS_TENTATIVE;
            case 4:
                return ATTENDEE_STATUS_DECLINED;
            case 5:
                return ATTENDEE_STATUS_INVITED;
            default:
                return ATTENDEE_STATUS_NONE;
        }
    }

    /**
     * The UID inside an Outlook GlobalObjId (base64): the text after "vCal-Uid" when the id
     * carries one, otherwise the id's bytes as upper-case hex.
     */
    public static String globalObjIdToUid(String globalObjId) {
        byte[] idBytes = Base64Codec.decode(globalObjId, Base64Codec.DEFAULT);
        String idString = new String(idBytes, StandardCharsets.ISO_8859_1);
        int index = idString.indexOf("vCal-Uid");
        if (index > 0) {
            // "vCal-Uid", a 4-byte version, the UID, a closing zero byte
            return idString.substring(index + 12, idString.length() - 1);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : idBytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Reads the base64 TIME_ZONE_INFORMATION of an event. A zone of the device with the same
     * offsets and the same daylight-saving days is preferred (the default zone first); otherwise
     * a zone is built from the transition rules.
     */
    public static TimeZone parseTimeZone(String timeZoneBlob) {
        byte[] bytes = Base64Codec.decode(timeZoneBlob, Base64Codec.DEFAULT);
        if (bytes.length < TZI_SIZE) {
            return null;
        }
        ByteBuffer tzi = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int rawOffset = -tzi.getInt(0) * 60 * 1000;
        int standardMonth = tzi.getShort(TZI_STANDARD_DATE + 2);
        int daylightMonth = tzi.getShort(TZI_DAYLIGHT_DATE + 2);
        TimeZone rules;
        if (standardMonth == 0 || daylightMonth == 0) {
            rules = new SimpleTimeZone(rawOffset, gmtId(rawOffset));
        } else {
            int dstSavings = -tzi.getInt(TZI_DAYLIGHT_BIAS) * 60 * 1000;
            rules = new SimpleTimeZone(rawOffset, gmtId(rawOffset),
                    daylightMonth - 1, weekRule(tzi, TZI_DAYLIGHT_DATE), tzi.getShort(TZI_DAYLIGHT_DATE + 4) + 1,
                    timeOfDay(tzi, TZI_DAYLIGHT_DATE),
                    standardMonth - 1, weekRule(tzi, TZI_STANDARD_DATE), tzi.getShort(TZI_STANDARD_DATE + 4) + 1,
                    timeOfDay(tzi, TZI_STANDARD_DATE), dstSavings);
        }
        TimeZone deviceZone = TimeZone.getDefault();
        if (sameRules(deviceZone, rules)) {
            return deviceZone;
        }
        for (String id : TimeZone.getAvailableIDs(rawOffset)) {
            TimeZone candidate = TimeZone.getTimeZone(id);
            if (sameRules(candidate, rules)) {
                return candidate;
            }
        }
        return rules;
    }

    // SYSTEMTIME wDay: week 1-4, 5 for the last one
    private static int weekRule(ByteBuffer tzi, int offset) {
        int week = tzi.getShort(offset + 6);
        return week == 5 ? -1 : week;
    }

    private static int timeOfDay(ByteBuffer tzi, int offset) {
        int hour = tzi.getShort(offset + 8);
        int minute = tzi.getShort(offset + 10);
        return (int) (hour * HOUR + minute * 60 * 1000);
    }

    /**
     * Same raw offset and the same offset at every hour of this year.
     */
    private static boolean sameRules(TimeZone zone, TimeZone rules) {
        if (zone.getRawOffset() != rules.getRawOffset()) {
            return false;
        }
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.clear();
        calendar.set(Calendar.getInstance(UTC).get(Calendar.YEAR), Calendar.JANUARY, 1);
        long start = calendar.getTimeInMillis();
        for (long time = start; time < start + 366 * 24 * HOUR; time += HOUR) {
            if (zone.getOffset(time) != rules.getOffset(time)) {
                return false;
            }
        }
        return true;
    }

    private static String gmtId(int rawOffset) {
        int minutes = Math.abs(rawOffset) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", rawOffset < 0 ? '-' : '+', minutes / 60, minutes % 60);
    }

    /**
     * The zone as a base64 TIME_ZONE_INFORMATION. The daylight-saving rules are taken from the
     * zone's transitions in the current year.
     */
    public static String encodeTimeZone(TimeZone timeZone) {
        ByteBuffer tzi = ByteBuffer.allocate(TZI_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        int rawOffset = timeZone.getRawOffset();
        tzi.putInt(0, -rawOffset / 60000);
        putName(tzi, 4, timeZone.getDisplayName(false, TimeZone.LONG, Locale.US));
        if (timeZone.useDaylightTime()) {
            putName(tzi, TZI_STANDARD_BIAS + 4, timeZone.getDisplayName(true, TimeZone.LONG, Locale.US));
            GregorianCalendar calendar = new GregorianCalendar(UTC);
            calendar.clear();
            calendar.set(Calendar.getInstance(timeZone).get(Calendar.YEAR), Calendar.JANUARY, 1);
            long start = calendar.getTimeInMillis() - rawOffset;
            boolean daylight = timeZone.inDaylightTime(new Date(start));
            for (long time = start + HOUR; time < start + 366 * 24 * HOUR; time += HOUR) {
                boolean now = timeZone.inDaylightTime(new Date(time));
                if (now != daylight) {
                    // the wall time of the change, on the clock in force before it
                    int before = now ? rawOffset : rawOffset + timeZone.getDSTSavings();
                    putTransition(tzi, now ? TZI_DAYLIGHT_DATE : TZI_STANDARD_DATE, time + before);
                    daylight = now;
                }
            }
            tzi.putInt(TZI_DAYLIGHT_BIAS, -timeZone.getDSTSavings() / 60000);
        }
        return Base64Codec.encodeToString(tzi.array(), Base64Codec.NO_WRAP);
    }

    private static void putName(ByteBuffer tzi, int offset, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
        int length = Math.min(bytes.length, TZI_NAME_SIZE - 2);
        for (int i = 0; i < length; i++) {
            tzi.put(offset + i, bytes[i]);
        }
    }

    /**
     * Writes a SYSTEMTIME rule (month, day of week, week of month, hour, minute) for the local
     * wall time given as UTC fields.
     */
    private static void putTransition(ByteBuffer tzi, int offset, long wallTime) {
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.setTimeInMillis(wallTime);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int week = day + 7 > calendar.getActualMaximum(Calendar.DAY_OF_MONTH) ? 5 : (day - 1) / 7 + 1;
        tzi.putShort(offset + 2, (short) (calendar.get(Calendar.MONTH) + 1));
        tzi.putShort(offset + 4, (short) (calendar.get(Calendar.DAY_OF_WEEK) - 1));
        tzi.putShort(offset + 6, (short) week);
        tzi.putShort(offset + 8, (short) calendar.get(Calendar.HOUR_OF_DAY));
        tzi.putShort(offset + 10, (short) calendar.get(Calendar.MINUTE));
    }

    /**
     * An EAS Recurrence as an RRULE; -1 (or null) marks an absent field, and an unknown type gives
     * null.
     */
    public static String buildRecurrence(int type, int occurrences, int interval, int dow, int dom, int wom,
            int moy, String until) {
        StringBuilder rrule = new StringBuilder();
        switch (type) {
            case 0:
                rrule.append("FREQ=DAILY");
                break;
            case 1:
                rrule.append("FREQ=WEEKLY");
                if (dow > 0) {
                    rrule.append(";BYDAY=").append(byDay(dow, -1));
                }
                break;
            case 2:
                rrule.append("FREQ=MONTHLY");
                if (dom > 0) {
                    rrule.append(";BYMONTHDAY=").append(dom);
                }
                break;
            case 3:
                rrule.append("FREQ=MONTHLY");
                if (dow > 0) {
                    rrule.append(";BYDAY=").append(byDay(dow, wom));
                }
                break;
            case 5:
                rrule.append("FREQ=YEARLY");
                if (dom > 0) {
                    rrule.append(";BYMONTHDAY=").append(dom);
                }
                if (moy > 0) {
                    rrule.append(";BYMONTH=").append(moy);
                }
                break;
            case 6:
                rrule.append("FREQ=YEARLY");
                if (dow > 0) {
                    rrule.append(";BYDAY=").append(byDay(dow, wom));
                }
                if (moy > 0) {
                    rrule.append(";BYMONTH=").append(moy);
                }
                break;
            default:
                return null;
        }
        if (interval > 0) {
            rrule.append(";INTERVAL=").append(interval);
        }
        if (occurrences > 0) {
            rrule.append(";COUNT=").append(occurrences);
        }
        if (until != null && !until.isEmpty()) {
            rrule.append(";UNTIL=").append(compactDateTime(until));
        }
        return rrule.toString();
    }

    /**
     * The days of an EAS DayOfWeek bit set as RRULE BYDAY, each prefixed with the week of month
     * when one is given (5, the last week, as -1).
     */
    private static String byDay(int dow, int wom) {
        String prefix = wom > 0 ? (wom == 5 ? "-1" : String.valueOf(wom)) : "";
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < DAYS.length; i++) {
            if ((dow & (1 << i)) != 0) {
                if (days.length() > 0) {
                    days.append(',');
                }
                days.append(prefix).append(DAYS[i]);
            }
        }
        return days.toString();
    }

    // 2010-12-31T00:00:00.000Z -> 20101231T000000Z
    private static String compactDateTime(String dateTime) {
        String compact = dateTime.replace("-", "").replace(":", "");
        int dot = compact.indexOf('.');
        if (dot >= 0) {
            compact = compact.substring(0, dot) + "Z";
        }
        return compact;
    }

    /**
     * Writes an RRULE as an EAS Recurrence element. Values the rule leaves out (the day of a
     * weekly or monthly rule, the month of a yearly one) are taken from the start time.
     */
    public static void writeRecurrence(String rrule, long dtStart, WbxmlWriter writer) throws UnsupportedEncodingException {
        String freq = token(rrule, "FREQ");
        if (freq == null) {
            return;
        }
        GregorianCalendar start = new GregorianCalendar(UTC);
        start.setTimeInMillis(dtStart);
        String byDay = token(rrule, "BYDAY");
        String byMonthDay = token(rrule, "BYMONTHDAY");
        String byMonth = token(rrule, "BYMONTH");
        String interval = token(rrule, "INTERVAL");
        String count = token(rrule, "COUNT");
        String until = token(rrule, "UNTIL");

        int type;
        int weekOfMonth = -1;
        int dayOfWeek = -1;
        int monthOfYear = -1;
        int dayOfMonth = -1;
        boolean ordinalDay = byDay != null && (byDay.startsWith("-") || Character.isDigit(byDay.charAt(0)));
        switch (freq) {
            case "DAILY":
                type = 0;
                break;
            case "WEEKLY":
                type = 1;
                dayOfWeek = byDay != null ? dayBits(byDay) : 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
                break;
            case "MONTHLY":
                if (ordinalDay) {
                    type = 3;
                    weekOfMonth = weekOf(byDay);
                    dayOfWeek = dayBits(byDay);
                } else {
                    type = 2;
                    dayOfMonth = byMonthDay != null ? Integer.parseInt(byMonthDay) : start.get(Calendar.DAY_OF_MONTH);
                }
                break;
            case "YEARLY":
                monthOfYear = byMonth != null ? Integer.parseInt(byMonth) : start.get(Calendar.MONTH) + 1;
                if (ordinalDay) {
                    type = 6;
                    weekOfMonth = weekOf(byDay);
                    dayOfWeek = dayBits(byDay);
                } else {
                    type = 5;
                    dayOfMonth = byMonthDay != null ? Integer.parseInt(byMonthDay) : start.get(Calendar.DAY_OF_MONTH);
                }
                break;
            default:
                return;
        }

        writer.startTag(EasTag.Calendar_Recurrence);
        writer.writeTextTag(EasTag.Calendar_Type, String.valueOf(type));
        if (count != null) {
            writer.writeTextTag(EasTag.Calendar_Occurrences, count);
        }
        if (interval != null) {
            writer.writeTextTag(EasTag.Calendar_Interval, interval);
        }
        if (weekOfMonth > 0) {
            writer.writeTextTag(EasTag.Calendar_WeekOfMonth, String.valueOf(weekOfMonth));
        }
        if (dayOfWeek > 0) {
            writer.writeTextTag(EasTag.Calendar_DayOfWeek, String.valueOf(dayOfWeek));
        }
        if (monthOfYear > 0) {
            writer.writeTextTag(EasTag.Calendar_MonthOfYear, String.valueOf(monthOfYear));
        }
        if (until != null) {
            writer.writeTextTag(EasTag.Calendar_Until, until.length() == 8 ? until + "T000000Z" : until);
        }
        if (dayOfMonth > 0) {
            writer.writeTextTag(EasTag.Calendar_DayOfMonth, String.valueOf(dayOfMonth));
        }
        writer.endTag();
    }

    private static String token(String rrule, String name) {
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    // MO,WE,FR or 2TU -> EAS DayOfWeek bits
    private static int dayBits(String byDay) {
        int bits = 0;
        for (String day : byDay.split(",")) {
            String name = day.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
            for (int i = 0; i < DAYS.length; i++) {
                if (DAYS[i].equals(name)) {
                    bits |= 1 << i;
                }
            }
        }
        return bits;
    }

    // 2TU -> 2, -1FR -> 5 (last week)
    private static int weekOf(String byDay) {
        String first = byDay.split(",")[0];
        int week = Integer.parseInt(first.replaceAll("[A-Za-z]", ""));
        return week < 0 ? 5 : week;
    }
}
