/*
 * Formats meeting-invite and timing details for display, reading resources and locale from
 * UIEnvironmentUtils into static state. parseMeetingDetail is the entry point: it unpacks the
 * meeting fields packed into the message and checks them. fillMeetingDetail then builds a
 * gray-styled multi-line text and a single-line plain text from the format helpers. Those helpers
 * share the static dateFormat and resources, so date and weekday names follow the locale in force
 * at class load or at the last refreshDateFormat call. Helpers for durations and for finding the
 * account's address in getBccText or getSenderName complete the class.
 */
package com.eldaren.email.utils.email;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.protocol.mail.MeetingInfo;
import com.eldaren.email.protocol.mail.PackedString;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.model.ContactApiUtils;
import com.eldaren.email.utils.model.MeetingDetail;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageUtils {
    public final static String TAG = MessageUtils.class.getSimpleName();

    /**
     * Captured once at class load. getMonthName and withOrdinalSuffix read the country from this
     * object's configuration on every call.
     */
    private static Resources resources = UIEnvironmentUtils.getResources();

    /**
     * Shared, mutable formatter used by formatDate and formatWeekdays; refreshDateFormat replaces
     * it entirely.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            resources.getString(R.string.short_date_general),
            UIEnvironmentUtils.getLocale());

    /**
     * English short month names indexed by month minus one, so month must be 1 to 12 outside CN.
     */
    private static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr",
            "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec" };

    /**
     * Call after a locale change so that new dates and weekday names use the current locale's
     * pattern and symbols.
     */
    public static void refreshDateFormat() {
        dateFormat = new SimpleDateFormat(
                resources.getString(R.string.short_date_general),
                UIEnvironmentUtils.getLocale());
    }

    /**
     * Rounds up by adding one unit after integer division. For example, 90,000 ms is 1 full minute
     * plus one, giving 2 minutes, and 500 ms gives 1 second. The unit switches at one minute and
     * at one hour.
     */
    public static String formatDuration(Context context, long duration) {
        String format;
        boolean isLessThanHour = duration < 60 * 60 * 1000;
        boolean isLessThanMinute = duration < 60 * 1000;

        if (isLessThanMinute) {
            format = context.getString(R.string.installing_attachment_second_notification, duration / 1000 + 1);
        } else if (isLessThanHour) {
            int minute = (int) (duration / (60 * 1000) + 1);
            format = context.getResources().getQuantityString(R.plurals.installing_attachment_minutes_notification, minute, minute);
        } else {
            int hour = (int) (duration / (60 * 60 * 1000) + 1);
            format = context.getResources().getQuantityString(R.plurals.installing_attachment_hours_notification, hour, hour);
        }

        return format;
    }

    private static String getMonthName(int month) {
        // Country CN gets the plain month number; every other country gets the English short name.
        String locale = resources.getConfiguration().locale.getCountry();
        return locale.equals("CN") ? String.valueOf(month) : monthNames[month - 1];
    }

    /**
     * Country CN gets the bare number. Otherwise 11 to 13 take "th" and the rest follow the last
     * digit, e.g. 1 gives "1st", 22 gives "22nd", 13 gives "13th" and 30 gives "30th".
     */
    private static String withOrdinalSuffix(int n) {
        String locale = resources.getConfiguration().locale.getCountry();

        boolean isZh = locale.equals("CN");

        StringBuilder builder = new StringBuilder(String.valueOf(n));
        if (isZh) {
            // no-op
        } else {
            if (n >= 11 && n <= 13) {
                builder.append("th");
            } else {
                switch (n % 10) {
                case 1:
                    builder.append("st");
                    break;
                case 2:
                    builder.append("nd");
                    break;
                case 3:
                    builder.append("rd");
                    break;
                default:
                    builder.append("th");
                    break;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Builds both texts in parallel: the styled one separates parts with ",\n" or a newline, the
     * plain one with four spaces. The styled text ends with the time zone name so that the gray
     * span can be placed by counting back from the end.
     */
    private static void fillMeetingDetail(MeetingDetail eventDetail,
            PackedString data, Calendar start, Calendar end, boolean isAllDay) {
        String recurType = data.get("RECUR_TYPE");
        StringBuilder well_formattedDetail = new StringBuilder();
        StringBuilder mail_formattedDetail = new StringBuilder();

        String recurFormat;
        String recurArg;
        String timeRangeFormat;

        // Without RECUR_TYPE, the first line is just the start date from the shared dateFormat.
        if (recurType == null) {
            // no repeat option
            String date = formatDate(start);
            well_formattedDetail.append(date);
            mail_formattedDetail.append(date);
            timeRangeFormat = null;
        } else {
            MeetingInfo.Recurrence recurrence = MeetingInfo
                    .parseRecurrence(data);

            recurFormat = "";
            recurArg = "";

            // A recurrence type with no case here leaves both the pattern and the argument empty,
            // so the recurrence text comes out empty.
            switch (recurrence.type) {
            case 0:
                recurFormat = resources.getString(R.string.recurrence_repeat);
                break;
            case 1:
                recurFormat = resources
                        .getString(R.string.recurrence_every_week_on);
                recurArg = formatWeekdays(recurrence.dayOfWeek, ", ", false /*
                                                                     * not to
                                                                     * shorten
                                                                     */);
                break;
            case 2:
                recurFormat = resources.getString(R.string.recurrence_on);
                recurArg = formatOrdinalDay(recurrence.dayOfMonth);
                break;
            case 3:
                recurFormat = resources.getString(R.string.recurrence_on);
                recurArg = formatNthWeekday(recurrence.weekOfMonth, recurrence.dayOfWeek);
                break;
            case 5:
                recurFormat = resources.getString(R.string.recurrence_in);
                recurArg = formatMonthYear(recurrence.monthOfYear, recurrence.dayOfMonth);
                break;
            case 6:
                recurFormat = resources.getString(R.string.recurrence_in);
                recurArg = formatYearlyRecurrence(recurrence.monthOfYear, recurrence.weekOfMonth,
                        recurrence.dayOfWeek);
                break;
            }

            // The chosen pattern gets the interval as {0} and the type-specific text as {1}.
            String recurText = MessageFormat.format(recurFormat,
                    recurrence.interval /* interval */, recurArg);
            well_formattedDetail.append(recurText);
            mail_formattedDetail.append(recurText);

            // until stays null when the recurrence has no end date, which formatRecurrenceEnd
            // treats as having no date limit.
            Calendar until = recurrence.until == null ? null : CalendarUtilities
                    .parseCompactUtc(recurrence.until);

            timeRangeFormat = formatRecurrenceEnd(start, until,
                    recurrence.occurrences /* occurrence */);
        }

        well_formattedDetail.append(",\n");
        mail_formattedDetail.append("    ");
        String timeRangeText = formatTimeRange(start, end, isAllDay);
        well_formattedDetail.append(timeRangeText);
        mail_formattedDetail.append(timeRangeText);

        if (timeRangeFormat != null) {
            well_formattedDetail.append(",\n");
            mail_formattedDetail.append("    ");
            well_formattedDetail.append(timeRangeFormat);
        }

        String timeZone = start.getTimeZone().getDisplayName();
        well_formattedDetail.append("\n").append(timeZone);
        mail_formattedDetail.append("    ").append(timeZone);

        String text = well_formattedDetail.toString();
        int grayColor = ResourcesCompat.getColor(resources, R.color.gray_text,
                null);
        SpannableString styledDetail = new SpannableString(text);
        // Only the trailing time zone name is grayed: the span starts at the text length minus the
        // zone name's length.
        styledDetail.setSpan(new ForegroundColorSpan(grayColor),
                text.length() - timeZone.length(), text.length(), 0);

        eventDetail.styledDetail = styledDetail;
        eventDetail.plainDetail = mail_formattedDetail.toString();
    }

    /**
     * Picks 1 when an until date exists, 2 when occurrences is not 0xFFFFFFFF (-1 as an int), and
     * 3 otherwise. The recurrence_series pattern then receives the start date as {0}, this choice
     * as {1}, the until date or null as {2} and occurrences as {3}.
     */
    public static String formatRecurrenceEnd(Calendar start, Calendar until,
            int occurrences) {
        int finishPeriod;
        if (until != null) {
            // ends on a date
            finishPeriod = 1;
        } else if (occurrences != 0xFFFFFFFF) {
            // ends after a number of occurrences
            finishPeriod = 2;
        } else {
            // unlimited
            finishPeriod = 3;
        }

        return MessageFormat.format(
                resources.getString(R.string.recurrence_series), start.getTime(),
                finishPeriod,
                until == null ? null : until.getTime()/* null as none */,
                occurrences);
    }

    /**
     * All-day takes precedence over both time checks. Otherwise an equal DAY_OF_YEAR uses the
     * short start-end time pattern and anything else uses the day/hour/minute elapsed form. end
     * must be non-null unless isAllDay is set.
     */
    public static String formatTimeRange(Calendar begin, Calendar end,
            boolean isAllDay) {
        String result;
        if (isAllDay) {
            result = resources.getString(R.string.all_day_event);
        } else if (end.get(Calendar.DAY_OF_YEAR) == begin
                .get(Calendar.DAY_OF_YEAR)) {
            result = MessageFormat
                    .format(resources
                            .getString(R.string.combined_view_short_time_format),
                            begin.getTime(), end.getTime());
        } else {
            result = formatElapsedTime(begin.getTime(), end.getTime());
        }
        return result;
    }

    /**
     * month is 1-based and goes through getMonthName; year is passed as the second format
     * argument.
     */
    public static String formatMonthYear(int month, int year) {
        return resources.getString(R.string.month_year, getMonthName(month), year);
    }

    /**
     * nth and dayOfWeek go through formatNthWeekday, so dayOfWeek is the same weekday bit mask
     * that formatWeekdays reads.
     */
    public static String formatYearlyRecurrence(int month, int nth,
            int dayOfWeek) {
        String ordinal = formatNthWeekday(nth, dayOfWeek);
        return MessageFormat.format(
                resources.getString(R.string.recurrence_on_the),
                getMonthName(month), ordinal);
    }

    /**
     * Passes the suffixed day, e.g. "3rd", into the recurrence_day pattern.
     */
    public static String formatOrdinalDay(int day) {
        return MessageFormat.format(resources.getString(R.string.recurrence_day),
                withOrdinalSuffix(day));
    }

    /**
     * value is a bit mask with bit 0 for Sunday through bit 6 for Saturday: bit i%7 selects
     * DateFormatSymbols weekday i%7+1, where 1 is Sunday. The loop emits Monday first and Sunday
     * last, so in an English locale value 3 gives "Monday, Sunday". With shorten, the masks 62
     * (Monday to Friday), 65 (Saturday and Sunday) and 127 (every day) use fixed phrases instead.
     */
    public static String formatWeekdays(int value, String separator,
            boolean shorten) {
        if (shorten) {
            if (value == 62) {
                return resources.getString(R.string.weekdays_no_weekend);
            } else if (value == 65) {
                return resources.getString(R.string.weekdays_weekend_only);
            } else if (value == 127) {
                return resources.getString(R.string.weekdays_every_day);
            }
        }
        String[] weekdaysName = dateFormat.getDateFormatSymbols()
                .getWeekdays();
        List<String> selectedDays = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            if ((1 << (i % 7) & value) != 0) {
                selectedDays.add(weekdaysName[i % 7 + 1]);
            }
        }
        return TextUtils.join(separator, selectedDays);
    }

    /**
     * Joins the weekdays with the seperator_weekend string, shortens the whole-week masks and
     * passes week as {0}.
     */
    public static String formatNthWeekday(int week, int dayOfWeek) {
        return MessageFormat.format(
                resources.getString(R.string.recurrence_week), week,
                formatWeekdays(dayOfWeek,
                        resources.getString(R.string.seperator_weekend), true));
    }

    public static String formatDate(Calendar time) {
        return dateFormat.format(time.getTime());
    }

    /**
     * Splits the gap into whole days, hours and minutes and drops the seconds. For example,
     * 93,780,000 ms is 1 day, 2 hours and 3 minutes. begin is passed as {0} alongside them.
     */
    public static String formatElapsedTime(Date begin, Date end) {
        long duration = end.getTime() - begin.getTime();
        long day = duration / 86400000L;
        long remainder = duration % 86400000L;
        long hour = remainder / 3600000L;
        remainder = remainder % 3600000L;
        long minute = remainder / 60000;
        remainder = remainder % 60000;
        return MessageFormat.format(
                resources.getString(R.string.elapsed_time_format), begin, day,
                hour, minute);
    }

    /**
     * Returns valid false when flag 8 is not set or when DTSTART or DTEND cannot be parsed.
     * Otherwise it fills every display field and sets valid to true.
     */
    public static MeetingDetail parseMeetingDetail(IMessage msg) {
        MeetingDetail eventDetail = new MeetingDetail();

        if (!msg.hasFlag(8)) {
            eventDetail.valid = false;
            return eventDetail;
        }

        // The meeting fields are read as keyed values packed into the string that getFrom returns.
        PackedString data = new PackedString(msg.getFrom());

        String dtStart = data.get("DTSTART");
        String dtEnd = data.get("DTEND");
        String location = data.get("LOC");
        String organizerMail = data.get("ORGMAIL");
        String allDay = data.get("ALLDAY");
        boolean isAllday = false;
        // Only the value 1 marks an all-day event. A non-numeric ALLDAY makes parseInt throw
        // NumberFormatException out of this method.
        if (allDay != null && Integer.parseInt(allDay) == 1)
            isAllday = true;

        Calendar begin = CalendarUtilities.parseIsoUtc(dtStart);
        Calendar ends = CalendarUtilities.parseIsoUtc(dtEnd);

        if (begin == null || ends == null) {
            eventDetail.valid = false;
            return eventDetail;
        }

        // Calendar.MONTH is zero-based, hence the plus one: March gives "3" followed by the month
        // label.
        eventDetail.monthText = begin.get(Calendar.MONTH) + 1
                + UIEnvironmentUtils.getResources().getString(R.string.month);
        eventDetail.dayText = Integer.toString(begin.get(Calendar.DAY_OF_MONTH));

        fillMeetingDetail(eventDetail, data, begin, ends, isAllday);

        eventDetail.location = location;

        Address organizerAddress = Address.parseFirstAddress(organizerMail);
        IAddress[] requiredAttendees = msg.getReplyTo();

        String meetingReply = "";
        if (organizerAddress != null) {
            String organizer = UIEnvironmentUtils.getResources().getString(
                    R.string.meeting_organizer);
            String personal = organizerAddress.getDisplayName();

            // A display name starting with this prefix is replaced by the contact's display name,
            // or by the bare address when no contact is found.
            if (personal.startsWith("/O=FIRST")) {
                try {
                    personal = ContactApiUtils
                            .findContact(organizerAddress.getAddress()).getDisplayName();
                } catch (EntityNotFoundException e) {
                    personal = organizerAddress.getAddress();
                }
            }

            // The organizer text looks like "Name(label), ", and the personal names from
            // getReplyTo follow it.
            meetingReply = personal + "(" + organizer + ")" + ", ";
        }

        meetingReply += Address.joinPersonalNames(requiredAttendees);

        eventDetail.attendees = meetingReply;

        // Copies message flags 128, 256 and 512 into the same bits (0x80, 0x100, 0x200) of
        // responseFlags. It uses OR, so bits already set there stay set.
        int repsonseStatus = 0;
        if (msg.hasFlag(128)) {
            repsonseStatus |= 0x80;
        }
        if (msg.hasFlag(256)) {
            repsonseStatus |= 0x100;
        }

        if (msg.hasFlag(512)) {
            repsonseStatus |= 0x200;
        }

        eventDetail.responseFlags |= repsonseStatus;

        eventDetail.valid = true;
        return eventDetail;
    }

    /**
     * Returns true only when the message, its mailbox and its account all exist and getBccText is
     * non-empty and contains the account's getSyncState value.
     */
    public static boolean isToAccount(IMessage message) {
        if (message == null || message.getMailbox() == null
                || message.getMailbox().getAccount() == null) {
            return false;
        }
        String accountEmail = ((IAccount) message.getMailbox().getAccount())
                .getSyncState();

        return !TextUtils.isEmpty(message.getBccText())
                && message.getBccText().contains(accountEmail);
    }

    /**
     * Same test as isToAccount, but against getSenderName instead of getBccText.
     */
    public static boolean isCcAccount(IMessage message) {
        if (message == null || message.getMailbox() == null
                || message.getMailbox().getAccount() == null) {
            return false;
        }
        String accountEmail = ((IAccount) message.getMailbox().getAccount())
                .getSyncState();

        return !TextUtils.isEmpty(message.getSenderName())
                && message.getSenderName().contains(accountEmail);
    }
}
