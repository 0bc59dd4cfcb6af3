/*
 * Builds what a meeting row in the list shows from the key-value meeting header kept in a
 * message's metadata: a month label, a day number, the raw location, a styled multi-line time
 * description, a one-line time summary, an attendee line led by the organizer, and a copy of the
 * message's response flag bits. The constructor reads the header parameters and parses the start
 * and end dates, then hands both dates to buildDescription, which fills the location and
 * timeDetails fields. If either date is missing or cannot be parsed, construction stops early and
 * every text field stays null.
 */
package com.eldaren.email.ui.list.info;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.DateParser;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.mime.RecurrenceParser;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MessageItem;

import java.text.MessageFormat;
import java.util.Calendar;

/**
 * The field location holds the styled time description built in buildDescription, while
 * locationText holds the raw LOC parameter, and getLocation returns locationText.
 */
public class MeetingInfo {
    private CharSequence monthLabel;
    private CharSequence dayOfMonth;
    private CharSequence locationText;

    private int flags = 0;
    private String timeDetails;
    private CharSequence attendees;
    private CharSequence location;

    public MeetingInfo(MessageItem convert) {
        HeaderParams params = new HeaderParams(((MailMessage) convert).getMessageMeta().getMeetingInfo());

        final String startStr = params.getParam("DTSTART");
        final String endStr = params.getParam("DTEND");
        final String locationString = params.getParam("LOC");
        final String organizerMail = params.getParam("ORGMAIL");
        final String isAllDay = params.getParam("ALLDAY");
        // Only a value that parses to exactly 1 means all-day; an absent value means false, and a
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        final boolean allDay = isAllDay != null? Integer.parseInt(isAllDay) == 1: false;
        Calendar dtStart = TextUtils2.isEmpty(startStr)? null: DateParser.parseExtendedDate(startStr);
        Calendar dtEnd = TextUtils2.isEmpty(endStr)? null: DateParser.parseExtendedDate(endStr);
        // This early return also skips the flag copying at the end of the constructor, so such an
        // instance keeps flags at 0 and null text fields.
        if (dtStart == null || dtEnd == null) {
            return;
        }

        // Calendar.MONTH counts from zero, hence the +1: a March start gives 2 + 1 = 3, followed
        // by the localized month suffix.
        monthLabel = (dtStart.get(Calendar.MONTH) + 1) + AppRuntime.getResources().getString(R.string.meeting_when_month);
        dayOfMonth = Integer.toString(dtStart.get(Calendar.DAY_OF_MONTH));

        // This call has to stay after the null check, because buildDescription formats both dates
        // and reads the start date's time zone.
        buildDescription(params, dtStart, dtEnd, allDay);

        locationText = locationString;

        EmailAddress organizer = EmailAddress.parseFirst(organizerMail);
        ServerConfig[] attendees =  convert.getBccConfigs();
        String organizerStr = "";
        if (organizer != null) {
            String organizerLabel = AppRuntime.getResources().getString(R.string.meeting_organizer);
            organizerStr = organizer.getDisplayName();
            // A display name in this directory-path form does not read as a name, so it is
            // replaced by the display name of the account found for the address. If that lookup
            // throws EntityException, the bare address is used instead.
            if(organizerStr.startsWith("/O=FIRST")) {
                // /O=FIRST ORGANIZATION/OU=FIRST ADMINISTRATIVE GROUP/CN=RECIPIENTS/CN=<user>
                try {
                    organizerStr = AccountLookup.getAccount(organizer.getAddress()).getDisplayName();
                } catch (EntityException e) {
                    organizerStr = organizer.getAddress();
                }
            }
            // The organizer gets its label in parentheses and a trailing ", " so the joined
            // attendee names follow it. With no parsable organizer the line holds only the
            // attendee names.
            organizerStr = organizerStr + "(" + organizerLabel + "), ";
        }
        this.attendees = organizerStr + EmailAddress.joinNames(attendees);

        // copy the response status bits of the message
        if (convert.hasFlag(128)) {
            // Each bit keeps the same value it has on the message (128 = 0x80, 256 = 0x100, 512 =
            // 0x200), and no other message flag is carried over.
            flags |= 0x80;
        }

        if (convert.hasFlag(256)) {
            flags |= 0x100;
        }

        if (convert.hasFlag(512)) {
            flags |= 0x200;
        }
    }

    /**
     * Replaces the whole mask, including the bits copied from the message.
     */
    void setFlags(int flags) {
        this.flags = flags;
    }

    int getFlags() {
        return flags;
    }

    String getTimeDetails() {
        return timeDetails;
    }

    CharSequence getLocation() {
        return locationText;
    }

    /**
     * Fills two builders side by side. timeText becomes the multi-line, colour-spanned location
     * description, and timeDetailsBuilder becomes the compact one-line timeDetails string.
     */
    private void buildDescription(HeaderParams params, Calendar dtStart, Calendar dtEnd, boolean allDay) {
        String recurType = params.getParam("RECUR_TYPE");
        StringBuilder timeText = new StringBuilder();
        StringBuilder timeDetailsBuilder = new StringBuilder();
        String tail = null;
        Context context = AppRuntime.getContext();
        // With no RECUR_TYPE the meeting is treated as one-off, and both texts start with the
        // formatted start date.
        if (recurType == null) {
            String date = MeetingTextFormatter.formatDate(dtStart);
            timeText.append(date);
            timeDetailsBuilder.append(date);
        } else {
            RecurrenceParser.Recurrence recurrence = RecurrenceParser.parseRecurrence(params);
            String format = "";
            String detail = "";
            // Type codes 0, 1, 2, 3, 5 and 6 are handled; any other code, such as 4, leaves format
            // empty, so the periodic text comes out empty.
            switch (recurrence.type) {
                case 0:
                    format = context.getString(R.string.meeting_type_daily);
                    break;
                case 1:
                    format = context.getString(R.string.meeting_type_weekly);
                    detail = MeetingTextFormatter.formatWeekdays(recurrence.dayOfWeek, ", ", false);
                    break;
                case 2:
                    format = context.getString(R.string.meeting_type_monthly);
                    detail = MeetingTextFormatter.formatDayOfMonth(recurrence.dayOfMonth);
                    break;
                case 3:
                    format = context.getString(R.string.meeting_type_monthly);
                    detail = MeetingTextFormatter.formatWeekOfMonth(recurrence.weekOfMonth, recurrence.dayOfWeek);
                    break;
                case 5:
                    format = context.getString(R.string.meeting_type_yearly);
                    detail = MeetingTextFormatter.formatMonthDay(recurrence.monthOfYear, recurrence.dayOfMonth);
                    break;
                case 6:
                    format = context.getString(R.string.meeting_type_yearly);
                    detail = MeetingTextFormatter.formatMonthAndWeek(recurrence.monthOfYear, recurrence.weekOfMonth, recurrence.dayOfWeek);
                    break;
            }
            // MessageFormat puts the recurrence interval into argument {0} and the pattern detail
            // into argument {1} of the chosen resource pattern.
            String periodicTimeString = MessageFormat.format(format, recurrence.interval, detail);
            timeText.append(periodicTimeString);
            timeDetailsBuilder.append(periodicTimeString);
            // The end date is parsed only when one is present. The valid-period tail is appended
            // only to the multi-line text, never to timeDetails.
            Calendar validUntil = recurrence.until != null? DateParser.parseBasicDate(recurrence.until): null;
            tail = MeetingTextFormatter.formatValidPeriod(dtStart, validUntil, recurrence.occurrences);
        }
        // The long text separates its parts with a comma and newline, and the short one with four
        // spaces. For a one-off meeting this gives "date,\ntimes\nzone" against "date    times".
        timeText.append(",\n");
        timeDetailsBuilder.append("    ");
        String timeString = MeetingTextFormatter.formatTimeRange(dtStart, dtEnd, allDay);
        timeText.append(timeString);
        timeDetailsBuilder.append(timeString);

        if (tail != null) {
            timeText.append(",\n");
            timeText.append(tail);
        }

        final String timeZone = dtStart.getTimeZone().getDisplayName();
        String locationString = timeText.append("\n").append(timeZone).toString();

        int color = ThemeColors.getTertiaryTextColor();
        SpannableString result = new SpannableString(locationString);
        // The span covers exactly the trailing time-zone name: a 40-character text whose zone name
        // is 12 characters long gets the span from 28 to 40.
        final int start = locationString.length() - timeZone.length();
        final int end = locationString.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        result.setSpan(colorSpan, start, end, 0);
        location = result;

        timeDetails = timeDetailsBuilder.toString();
    }
}
