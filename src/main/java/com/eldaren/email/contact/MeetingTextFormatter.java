package com.eldaren.email.contact;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mailutil.AccountLookup;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.mailutil.MessageSummary;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.mime.RecurrenceParser;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetingTextFormatter {

    private static Resources resources = AppRuntime.getResources();
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat(resources.getString(R.string.message_view_date_format), AppRuntime.getLocale());
    private static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May","June", "July", "Aug",
            "Sept", "Oct", "Nov", "Dec"};
    /**
     * dateFormat is built once when the class loads. Call this after the locale or the format
     * resource changes so dates pick up the new pattern.
     */
    public static void refreshDateFormat(){
        dateFormat = new SimpleDateFormat(resources.getString(R.string.message_view_date_format), AppRuntime.getLocale());
    }

    public static String formatElapsedTime(Context context, long mills) {
        String time = null;
        // Each unit is rounded up by adding one. 30,500 ms shows 31 seconds, 90,000 ms shows 2
        // minutes, and 0 ms shows 1 second.
        boolean m = mills < 1000 * 60 * 60;
        boolean s = mills < 1000 * 60;
        Long sec = mills / 1000;
        int min = (int) (mills / (1000 * 60));
        int h = (int) (mills / (1000 * 60 * 60));
        
        if (s) {
            time = context.getString(R.string.time_in_second_fmt, sec + 1);
        } else if (m) {
            min += 1;
            time = context.getResources().getQuantityString(R.plurals.time_in_minute_fmt, min, min);
        } else {
            h += 1;
            time = context.getResources().getQuantityString(R.plurals.time_in_hour_fmt, h, h);
        }
        return time;
    }

    private static String formatMonth(int month) {
        // The locale is read from the resource configuration on each call. It does not come from
        // the locale dateFormat was built with.
        if (resources.getConfiguration().locale.getCountry().equals("CN")) {
            return String.valueOf(month);
        } else {
            // month is 1-based. Outside 1 to 12 this throws ArrayIndexOutOfBoundsException unless
            // the locale country is CN.
            return monthNames[month - 1];
        }
    }

    private static String formatDayOrdinal(int day) {
        String suffix;
        boolean chinese = resources.getConfiguration().locale.getCountry().equals("CN");
        StringBuilder builder = new StringBuilder(String.valueOf(day));
        if (chinese) {
            suffix = "";
        } else if (day >= 11 && day <= 13) {
            suffix = "th";
        } else {
            switch (day % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }
        builder.append(suffix);
        return builder.toString();
    }

    private static void fillMeetingTimeText(MessageSummary summary, HeaderParams params,
            Calendar startTime, Calendar endTime, boolean allDay) {
        String meetingType = params.getParam("RECUR_TYPE");
        StringBuilder timeTextBuilder = new StringBuilder();
        StringBuilder folderNameBuilder = new StringBuilder();
        String validPeriod = null;
        if (meetingType == null) {
            String date = formatDate(startTime);
            timeTextBuilder.append(date);
            folderNameBuilder.append(date);
        } else {
            RecurrenceParser.Recurrence recurrence = RecurrenceParser.parseRecurrence(params);
            String typeDesc = "";
            String occurence = "";
            switch (recurrence.type) {
                case 2:
                    typeDesc = resources.getString(R.string.meeting_type_monthly);
                    occurence = formatDayOfMonth(recurrence.dayOfMonth);
                    break;
                case 1:
                    typeDesc = resources.getString(R.string.meeting_type_weekly);
                    occurence = formatWeekdays(recurrence.dayOfWeek, ", ", false);
                    break;
                case 0:
                    typeDesc = resources.getString(R.string.meeting_type_daily);
                    break;
                case 3:
                    typeDesc = resources.getString(R.string.meeting_type_monthly);
                    occurence = formatWeekOfMonth(recurrence.weekOfMonth, recurrence.dayOfWeek);
                    break;
                case 5:
                    typeDesc = resources.getString(R.string.meeting_type_yearly);
                    occurence = formatMonthDay(recurrence.monthOfYear, recurrence.dayOfMonth);
                    break;
                case 6:
                    typeDesc = resources.getString(R.string.meeting_type_yearly);
                    occurence = formatMonthAndWeek(recurrence.monthOfYear, recurrence.weekOfMonth,
                            recurrence.dayOfWeek);
                    break;
            }
            // In the pattern, {0} is the interval and {1} is the occurrence text. For daily
            // meetings or an unmatched type, the occurrence text stays empty. For an unmatched
            // type, typeDesc is also empty.
            String timeDesc = MessageFormat.format(typeDesc, recurrence.interval, occurence);
            timeTextBuilder.append(timeDesc);
            folderNameBuilder.append(timeDesc);

            // UNTIL is parsed in basic date form, while DTSTART and DTEND use the extended form.
            Calendar untilTime = recurrence.until != null ? DateParser
                    .parseBasicDate(recurrence.until) : null;
            validPeriod = formatValidPeriod(startTime, untilTime, recurrence.occurrences);
        }

        timeTextBuilder.append(",\n");
        // The folder key is a single line and uses spaces where the preview has line breaks.
        folderNameBuilder.append("    ");

        final String timeRange = formatTimeRange(startTime, endTime, allDay);
        timeTextBuilder.append(timeRange);
        folderNameBuilder.append(timeRange);

        if (validPeriod != null) {
            timeTextBuilder.append(",\n");
            folderNameBuilder.append("    ");
            timeTextBuilder.append(validPeriod);
            folderNameBuilder.append(validPeriod);
        }

        final String zoneName = startTime.getTimeZone().getDisplayName();
        timeTextBuilder.append("\n").append(zoneName);
        folderNameBuilder.append("    ").append(zoneName);
        String preview = timeTextBuilder.toString();
        int hintColor = ThemeColors.getTertiaryTextColor();
        SpannableString timeHint = new SpannableString(preview);
        // The span covers only the trailing zoneName.length() characters, so the zone name must
        // stay the last text appended to timeTextBuilder.
        timeHint
                .setSpan(new ForegroundColorSpan(hintColor), preview.length() - zoneName.length(),
                        preview.length(), 0);
        summary.preview = timeHint;
        summary.folderKey = folderNameBuilder.toString();
    }

    /*
     * TYPE = 1 means UNTIL DATE, TYPE = 2 means OCCURRENCES, TYPE = 3 means FOREVER
     */
    public static String formatValidPeriod(Calendar startTime, Calendar endTime,
            int occurrence) {
        // An end date takes priority over an occurrence count. -1 means no count, so with neither
        // given the period has no end (type 3). The type goes to the resource pattern as argument
        // {1}.
        int type = endTime != null ? 1 : occurrence != -1 ? 2 : 3;

        return MessageFormat.format(
                resources.getString(R.string.meeting_valid_period), startTime.getTime(),
                type, endTime == null ? null : endTime.getTime(), occurrence);
    }

    public static String formatTimeRange(Calendar startTime, Calendar endTime, boolean allDay) {
        if (allDay) {
            return resources.getString(R.string.meeting_all_day_event);
        } else {
            // Only DAY_OF_YEAR is compared, so the year is not considered. On the same day the
            // start and end times are shown; otherwise the start and the elapsed duration are
            // shown.
            if (endTime.get(Calendar.DAY_OF_YEAR) == startTime.get(Calendar.DAY_OF_YEAR)) {
                return MessageFormat.format(resources.getString(R.string.meeting_time),
                        startTime.getTime(), endTime.getTime());
            } else {
                return formatTimeDifference(startTime.getTime(), endTime.getTime());
            }
        }
    }

    public static String formatMonthDay(int month, int day) {
        return resources.getString(R.string.time_date_fmt, formatMonth(month), day);
    }

    public static String formatMonthAndWeek(int month, int week, int dayOfWeek) {
        return MessageFormat.format(resources.getString(R.string.meeting_year_time),
                formatMonth(month), formatWeekOfMonth(week, dayOfWeek));
    }

    public static String formatDayOfMonth(int day) {
        return MessageFormat.format(resources.getString(R.string.meeting_day_of_month),
                formatDayOrdinal(day));
    }

    public static String formatWeekdays(int dayOfWeek, String delimiter, boolean shortcut) {
        if (shortcut) {
            // With that bit layout, 62 sets bits 1 to 5 (Monday to Friday), 65 sets bits 0 and 6
            // (Sunday and Saturday), and 127 sets all seven. Any other mask falls through to the
            // full list.
            if (dayOfWeek == 62) {
                return resources.getString(R.string.meeting_weekday);
            } else if (dayOfWeek == 65) {
                return resources.getString(R.string.meeting_weekend);
            } else if (dayOfWeek == 127) {
                return resources.getString(R.string.meeting_day);
            }
        }

        String[] weekdays = dateFormat.getDateFormatSymbols().getWeekdays();
        List<String> weekdayList = new ArrayList<String>();
        for (int i = 1; i <= 7; i++) {
            // Bit 0 is Sunday and bits 1 to 6 are Monday to Saturday. weekdays[] is indexed 1 =
            // Sunday to 7 = Saturday, so i % 7 + 1 maps bit 1 to Monday and bit 0 to Sunday.
            // Sunday is listed last.
            if ((1 << (i % 7) & dayOfWeek) != 0) {
                weekdayList.add(weekdays[i % 7 + 1]);
            }
        }
        return TextUtils.join(delimiter, weekdayList);
    }

    public static String formatWeekOfMonth(int week, int dayOfWeek) {
        return MessageFormat.format(resources.getString(R.string.meeting_week_of_month), week,
                formatWeekdays(dayOfWeek, resources.getString(R.string.meeting_weekday_delimiter),
                        true));
    }

    public static String formatDate(Calendar day) {
        return dateFormat.format(day.getTime());
    }

    public static String formatTimeDifference(Date startTime, Date endTime) {
        long d = (endTime.getTime() - startTime.getTime());
        // Seconds are dropped. 95,400,000 ms gives day 1, hour 2, min 30. A negative span gives
        // negative parts, because Java division truncates toward zero.
        long day = d / (1000 * 60 * 60 * 24);
        d = d % (1000 * 60 * 60 * 24);
        long hour = d / (1000 * 60 * 60);
        d = d % (1000 * 60 * 60);
        long min = d / (1000 * 60);
        d = d % (1000 * 60);
        return MessageFormat.format(resources.getString(R.string.meeting_time_difference), startTime,
                day, hour, min);
    }

    public static MessageSummary buildMeetingInfo(MessageItem msg) {
        MessageSummary summary = new MessageSummary();
        // Only messages with flag 8 are parsed as meetings. Everything else returns an empty
        // summary with flagged false.
        if (!msg.hasFlag(8)) {
            summary.flagged = false;
        } else {
            HeaderParams params = new HeaderParams(((MailMessage) msg).getMessageMeta().getMeetingInfo());
            String dtStart = params.getParam("DTSTART");
            String dtEnd = params.getParam("DTEND");
            String location = params.getParam("LOC");
            String originator = params.getParam("ORGMAIL");
            String isAllDay = params.getParam("ALLDAY");
            // A non-numeric ALLDAY value throws NumberFormatException from parseInt.
            boolean allDay = isAllDay != null && Integer.parseInt(isAllDay) == 1;
            Calendar startTime = DateParser.parseExtendedDate(dtStart);
            Calendar endTime = DateParser.parseExtendedDate(dtEnd);

            // Both DTSTART and DTEND must parse. Otherwise the summary is returned unflagged, with
            // no time text.
            if (startTime != null && endTime != null) {
                // title and sender carry the start month (1-based, with a suffix) and the day of
                // month, not a subject and a sender.
                summary.title = String.valueOf(startTime.get(Calendar.MONTH) + 1)
                        + AppRuntime.getResources().getString(R.string.meeting_when_month);
                summary.sender = Integer.toString(startTime.get(Calendar.DAY_OF_MONTH));

                fillMeetingTimeText(summary, params, startTime, endTime, allDay);
                summary.snippet = location;
                EmailAddress originatorAddr = EmailAddress.parseFirst(originator);
                ServerConfig[] participants = EmailAddress.splitAddresses(msg.getTo());
                String participantText;
                if (originatorAddr != null) {
                    String organizerLabel = AppRuntime.getResources().getString(R.string.meeting_organizer);
                    String organizerName = originatorAddr.getDisplayName();
                    // Display names starting with "/O=FIRST" are replaced by the matching
                    // account's display name. If the lookup throws EntityException, the bare
                    // address is used.
                    if (organizerName.startsWith("/O=FIRST")) {
                        try {
                            organizerName = AccountLookup.getAccount(originatorAddr.getAddress()).getDisplayName();
                        } catch (EntityException e) {
                            organizerName = originatorAddr.getAddress();
                        }
                    }
                    participantText = organizerName + "(" + organizerLabel + ")" + ", ";
                } else {
                    participantText = "";
                }

                summary.body = participantText + EmailAddress.joinNames(participants);

                // Each of flags 128, 256 and 512 is copied into count as the same bit value,
                // keeping any bits already set.
                if (msg.hasFlag(128)) {
                    summary.count |= 0x80;

                }
                if (msg.hasFlag(256)) {
                    summary.count |= 0x100;
                }
                if (msg.hasFlag(512)) {
                    summary.count |= 0x200;
                }
                summary.flagged = true;
            } else {
                summary.flagged = false;
            }
        }
        return summary;
    }

    public static boolean isToCurrentUser(MessageItem messageItem) {
        boolean isToUser = false;
        if (messageItem != null && messageItem.getMailbox() != null && messageItem.getMailbox().getContainer() != null) {
            String emailAddress = ((Folder)messageItem.getMailbox().getContainer()).getRemoteId();
            // This is a substring test of the parent folder's remote id against the raw To list,
            // not a parsed address comparison. It is false when the list is empty or any link in
            // the chain is null.
            isToUser = !TextUtils.isEmpty(messageItem.getTo()) && messageItem.getTo().contains(emailAddress);
        }
        return isToUser;
    }

    public static boolean isCcCurrentUser(MessageItem messageItem) {
        boolean isCcUser = false;
        if (messageItem != null && messageItem.getMailbox() != null && messageItem.getMailbox().getContainer() != null) {
            String emailAddress = ((Folder)messageItem.getMailbox().getContainer()).getRemoteId();
            isCcUser = !TextUtils.isEmpty(messageItem.getCc()) && messageItem.getCc().contains(emailAddress);
        }
        return isCcUser;
    }

    public static String getSenderName(MessageDetails messageDetails) {
        String firstSender = null;
        if (messageDetails instanceof MessageItem) {
            firstSender = MailHelper.getFirstSenderName((MessageItem) messageDetails);
        } else if (messageDetails instanceof Thread) {
            // A Thread must hold at least one message. Only the first message's sender is used.
            MessageItem msg = ((Thread)messageDetails).getMessages().get(0);
            firstSender = MailHelper.getFirstSenderName(msg);
        }
        if (firstSender == null) {
            firstSender = AppRuntime.getContext().getString(R.string.unknown_sender);
        }
        return firstSender;
    }

    public static String getAddressDisplayName(ServerConfig address) {
        return MailHelper.getDisplayName(address);
    }

    public static String getDisplayName(MessageItem messageItem) {
        String name = "";
        if (messageItem == null) {
            name = "";
        } else {
            if (messageItem.isSent()) {
                // For outgoing mail, the first recipient's name is shown with the count of the
                // others. Three recipients give the first name plus 2.
                ServerConfig[] tos = EmailAddress.splitAddresses(messageItem.getTo());
                if (tos.length == 0) {
                    name = AppRuntime.getContext().getResources()
                            .getString(R.string.message_compose_display_name_one, "");
                } else {
                    name = MailHelper.getDisplayName(tos[0]);
                    if (tos.length == 1) {
                        name = AppRuntime.getContext().getResources()
                                .getString(R.string.message_compose_display_name_one, name);
                    } else {
                        name = AppRuntime
                                .getContext()
                                .getResources()
                                .getString(R.string.message_compose_display_name, name,
                                        tos.length - 1);

                    }
                }
            } else {
                name = MailHelper.getFirstSenderName(messageItem);
                if (name == null) {
                    name = AppRuntime.getContext().getString(R.string.unknown_sender);
                }
            }
        }
        return name;
    }

    public static int getReplyState(MessageItem messageItem) {
        // -1 means neither or a null message, 0 means replied only, 1 means forwarded only, and 2
        // means both.
        int replyState = -1;
        if (messageItem != null) {
            if (messageItem.isReplied() && messageItem.isForwarded()) {
                replyState = 2;
            } else if (messageItem.isReplied()) {
                replyState = 0;
            } else if (messageItem.isForwarded()) {
                replyState = 1;
            }
        }
        return replyState;
    }

    public static int getAttendanceStatus(MessageDetails message) {
        // The flag shown: on Exchange (selectable folder) follow-up state 1 (complete) maps to 1 and
        // 2 (flagged) to 0, any other state leaves -1. Elsewhere a starred message maps to 2.
        int attendanceStatus = -1;
        if (message.getFolder().isSelectable()) {
            switch (message.getFollowUpState()) {
                case 1:
                    attendanceStatus = 1;
                    break;
                case 2:
                    attendanceStatus = 0;
                    break;
            }
        } else if (message.isFlagged()) {
            attendanceStatus = 2;
        }
        return attendanceStatus;
    }

    public static int getAttendanceStatusIndex(MessageDetails message) {
        // The index order must match getAttendanceStatus: 0 and 1 for follow-up states 1 and 2, 2
        // for other states in a selectable folder, 3 for a starred message elsewhere, and 4
        // otherwise.
        int index = 4;
        if (message.getFolder().isSelectable()) {
            switch (message.getFollowUpState()) {
                case 1:
                    index = 0;
                    break;
                case 2:
                    index = 1;
                    break;
                default:
                    index = 2;
                    break;
            }
        } else if (message.isFlagged()) {
            index = 3;
        }
        return index;
    }

    public static boolean isMeetingRequest(MessageDetails message) {
        boolean isMeetingRequest = false;
        // True exactly when getAttendanceStatus returns something other than -1.
        if (message.getFolder().isSelectable()) {
            switch (message.getFollowUpState()) {
                case 1:
                case 2:
                    isMeetingRequest = true;
                    break;
            }
        } else if (message.isFlagged()) {
            isMeetingRequest = true;
        }
        return isMeetingRequest;
    }

    public static boolean isUnsubscribeMessage(MessageDetails messageDetails) {
        boolean isUnsubscribe = false;
        if(messageDetails instanceof Thread){
            Thread thread = (Thread)messageDetails;
            // Single messages and one-message threads always give false. Only the first message's
            // sync tag decides.
            if(thread.getMessages().size() > 1){
                isUnsubscribe = thread.getMessages().get(0).getFilterTag() == FilterTag.UNSUBSCRIBE;
            }
        }
        return isUnsubscribe;
    }
}
