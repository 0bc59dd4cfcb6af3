/*
 * Builds the texts a meeting list item shows from the key/value parameters that HeaderParams
 * parses out of the message's from field. The constructor reads the start and end times, location,
 * organizer and all-day flag, then calls buildText to fill both date texts before building the
 * organizer and attendee line. If either time can't be parsed, the constructor returns early,
 * leaving every text field null and flags at 0. Only three bits of the message's flags (0x80,
 * 0x100, 0x200) are copied.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.mime.RecurrenceParser;
import com.eldaren.email.mime.RecurrenceParser.Recurrence;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.CalendarUtilities;

import java.text.MessageFormat;
import java.util.Calendar;

public class MeetingDetail {
    private int flags = 0;
    private String detailText;
    private CharSequence location;
    private CharSequence organizerAndAttendees;
    private CharSequence dateLabel;
    private CharSequence dayText;
    private CharSequence styledText;

    public MeetingDetail(IMessage message) {
        HeaderParams from = new HeaderParams(message.getFrom());
        String dtStart = from.getParam("DTSTART");
        String dtEnd = from.getParam("DTEND");
        String loc = from.getParam("LOC");
        String organizer = from.getParam("ORGMAIL");
        String allDay = from.getParam("ALLDAY");
        // A missing ALLDAY means not all day; a value that isn't an integer makes parseInt throw
        // NumberFormatException out of the constructor.
        boolean isAllDay = allDay != null && Integer.parseInt(allDay) == 1;
        Calendar startCal = CalendarUtilities.parseIsoUtc(dtStart);
        Calendar endCal = CalendarUtilities.parseIsoUtc(dtEnd);
        if (startCal == null || endCal == null) {
            return;
        }
        // Calendar.MONTH counts from 0, so March (2) becomes "3" followed by the localized month
        // suffix.
        dateLabel = (startCal.get(Calendar.MONTH) + 1)
                + UIEnvironmentUtils.getResources().getString(R.string.month);
        dayText = Integer.toString(startCal.get(Calendar.DAY_OF_MONTH));
        buildText(from, startCal, endCal, isAllDay);
        this.location = loc;

        // The organizer is "" when no address parses, so the line then holds only the reply-to
        // names.
        EmailAddress organizerAddress = EmailAddress.parseFirst(organizer);
        ServerConfig[] replyTo = message.getReplyTo();
        String organizerName = "";
        if (organizerAddress != null) {
            String suffix = UIEnvironmentUtils.getResources().getString(
                    R.string.responsbile_organizer);
            organizerName = organizerAddress.getDisplayName();
            if (organizerName.startsWith("/O=FIRST")) {
                // The organizer is given as a directory path; resolve the name from the contacts,
                // falling back to the plain address.
                try {
                    organizerName = AccountLookup.getAccount(organizerAddress.getAddress()).getDisplayName();
                } catch (EntityException e) {
                    organizerName = organizerAddress.getAddress();
                }
            }
            // Example: a display name of "Ann" with suffix "host" gives "Ann(host), ", and the
            // reply-to names are appended after the comma.
            organizerName = organizerName + "(" + suffix + "), ";
        }
        organizerAndAttendees = organizerName
                + EmailAddress.joinNames(replyTo);
        // Each bit is copied only if the message has it; flags started at 0, so no other bits are
        // set here.
        if (message.hasFlag(0x80)) {
            flags |= 0x80;
        }

        if (message.hasFlag(0x100)) {
            flags |= 0x100;
        }

        if (message.hasFlag(0x200)) {
            flags |= 0x200;
        }
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    int getFlags() {
        return flags;
    }

    String getDetailText() {
        return detailText;
    }

    CharSequence getLocation() {
        return location;
    }

    /**
     * Fills two texts from the same parts: detailText is one line, "date or recurrence" + four
     * spaces + time range; styledText is multi-line, "date or recurrence,\ntime[,\nvalid
     * period]\ntime zone", with only the time zone tinted.
     */
    private void buildText(HeaderParams from, Calendar start, Calendar end, boolean isAllday) {
        String untilDate = null;
        String recurType = from.getParam("RECUR_TYPE");
        StringBuilder styledText = new StringBuilder();
        StringBuilder detailText = new StringBuilder();
        Context ctx = UIEnvironmentUtils.getContext();
        if (recurType != null) {
            Recurrence recurrence = RecurrenceParser.parseRecurrence(from);
            final String format;
            String args = "";
            // Type 4 and any other unlisted type fall to the default, whose empty pattern formats
            // to "".
            switch (recurrence.type) {
                case 0:
                    format = ctx.getString(R.string.single_meeting_recurrence_daily_format);
                    break;

                case 1:
                    format = ctx.getString(R.string.single_meeting_recurrence_weekly_format);
                    args = MeetingTextFormatter.formatWeekdays(recurrence.dayOfWeek, ", ", false);
                    break;

                case 2:
                    format = ctx.getString(R.string.single_meeting_recurrence_monthly_format);
                    args = MeetingTextFormatter.formatDayOfMonth(recurrence.dayOfMonth);
                    break;

                case 3:
                    format = ctx.getString(R.string.single_meeting_recurrence_monthly_format);
                    args = MeetingTextFormatter.formatWeekOfMonth(recurrence.weekOfMonth, recurrence.dayOfWeek);
                    break;

                case 5:
                    format = ctx.getString(R.string.single_meeting_recurrence_yearly_format);
                    args = MeetingTextFormatter.formatMonthDay(recurrence.monthOfYear, recurrence.dayOfMonth);
                    break;

                case 6:
                    format = ctx.getString(R.string.single_meeting_recurrence_yearly_format);
                    args = MeetingTextFormatter.formatMonthAndWeek(recurrence.monthOfYear, recurrence.weekOfMonth,
                            recurrence.dayOfWeek);
                    break;

                default:
                    format = "";
                    break;
            }
            // The pattern gets the recurrence interval as {0} and the type-specific text
            // (weekdays, day of month, and so on) as {1}; the daily pattern gets "" for {1}.
            String recurString = MessageFormat.format(format, recurrence.interval, args);
            styledText.append(recurString);
            detailText.append(recurString);
            // until is optional. formatValidPeriod gets both the parsed end date, possibly null,
            // and the occurrence count.
            Calendar statEndDate = recurrence.until != null ? CalendarUtilities
                    .parseCompactUtc(recurrence.until) : null;
            untilDate = MeetingTextFormatter.formatValidPeriod(start, statEndDate, recurrence.occurrences);
        } else {
            String event = MeetingTextFormatter.formatDate(start);
            styledText.append(event);
            detailText.append(event);
        }
        styledText.append(",\n");
        String timeText = MeetingTextFormatter.formatTimeRange(start, end,
                isAllday);
        detailText.append("    ").append(timeText);
        styledText.append(timeText);

        if (untilDate != null) {
            styledText.append(",\n");
            styledText.append(untilDate);
        }
        // The zone name comes from the start Calendar, so it is whatever zone parseIsoUtc gave
        // that Calendar.
        String timeZone = start.getTimeZone().getDisplayName();
        styledText.append("\n").append(timeZone);
        int color = ContextCompat.getColor(ctx, R.color.attendees_detai_color);
        SpannableString spannable = new SpannableString(styledText.toString());
        // The zone is the last text appended, so the span covers exactly it; e.g. a 20-character
        // text ending in "GMT" is tinted from 17 to 20.
        spannable.setSpan(new ForegroundColorSpan(color), spannable.length() - timeZone.length(),
                spannable.length(), 0);
        this.styledText = spannable;
        this.detailText = detailText.toString();
    }
}
