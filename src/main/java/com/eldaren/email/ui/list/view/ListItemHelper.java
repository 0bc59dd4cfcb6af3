/*
 * Provides static helpers for list item views: three null-safe checks on an EmailListItem and a
 * formatter that turns a message timestamp into a short label relative to now. formatMessageTime
 * compares the message's year, month and day with the current ones to pick a format, and it uses
 * isSameWeek for the week case.
 */
package com.eldaren.email.ui.list.view;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.list.info.EmailListItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ListItemHelper {

    /**
     * Returns false for a null item or message; otherwise it is true only when the message has a
     * task.
     */
    static boolean hasStatusFlag(EmailListItem info) {
        return info != null && info.getMessage() != null && info.getMessage().getTask() != null;
    }

    static boolean isVerifiedSender(EmailListItem info) {
        return info != null && MessageStates.isCompleted(info.getMailbox());
    }

    static boolean hasSignature(EmailListItem info) {
        return info != null && info.getMessage() != null && MailUtils.isReadyToSend(info.getMessage());
    }

    /**
     * Cases are tested from coarsest to finest: a different year, a different month, the same day,
     * a day gap below two, the same Monday-start week, and otherwise the this-year format. For
     * example, a message from last December read in January gets the yy-MM-dd HH:mm form.
     */
    public static String formatMessageTime(long time) {
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        if(old.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm", AppRuntime.getLocale());
            return format.format(new Date(time));
        }

        if(old.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
            String thisYearFmt = AppRuntime.getResources().getString(R.string.this_year_format);
            SimpleDateFormat format = new SimpleDateFormat(thisYearFmt, AppRuntime.getLocale());
            return format.format(new Date(time));
        }

        // Year and month already match here, so an equal day of month means the same calendar day
        // and only the time is shown.
        if(old.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", AppRuntime.getLocale());
            return format.format(new Date(time));
        }

        // Only day-of-month numbers are subtracted, which works because year and month already
        // match; a message from the 9th read on the 10th gives 1 and takes this format.
        if(now.get(Calendar.DAY_OF_MONTH) - old.get(Calendar.DAY_OF_MONTH) < 2) {
            String thisYearFmt = AppRuntime.getResources().getString(R.string.tomorrow_format);
            SimpleDateFormat format = new SimpleDateFormat(thisYearFmt, AppRuntime.getLocale());
            return format.format(new Date(time));
        }

        // Monday is passed as the week start whatever the locale's default, so both calendars are
        // shifted before they are compared.
        if(isSameWeek(old, now, Calendar.MONDAY)) {
            SimpleDateFormat format = new SimpleDateFormat("EHH:mm", AppRuntime.getLocale());
            return format.format(new Date(time));
        }

        String thisYearFmt = AppRuntime.getResources().getString(R.string.this_year_format);
        SimpleDateFormat format = new SimpleDateFormat(thisYearFmt, AppRuntime.getLocale());
        return format.format(new Date(time));
    }

    /**
     * Both calendars are changed in place and then restored, so they must not be read elsewhere
     * during the call. Only MONTH and WEEK_OF_MONTH are compared, so the caller has to match year and month
     * first. For a Monday start on a Sunday-first calendar, the shift is (7 + 2 - 1) % 7 = 1 day
     * back.
     */
    private static boolean isSameWeek(Calendar a,
                                      Calendar b, final int firstDayOfWeek) {
        int aw = (7 + firstDayOfWeek - a.getFirstDayOfWeek()) % 7;
        int bw = (7 + firstDayOfWeek - b.getFirstDayOfWeek()) % 7;

        // Shift both dates to the requested week start, compare, then restore them.
        a.add(Calendar.DATE, -aw);
        b.add(Calendar.DATE, -bw);
        boolean result = a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.WEEK_OF_MONTH) == b.get(Calendar.WEEK_OF_MONTH);
        a.add(Calendar.DATE, aw);
        b.add(Calendar.DATE, bw);
        return result;
    }
}
