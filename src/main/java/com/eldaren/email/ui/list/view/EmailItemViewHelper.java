/*
 * Answers yes/no questions about a list item's mailbox and send state, and uses the answers to
 * size and label the row. Each predicate returns false for a null item. getAvailableWidth
 * subtracts one icon width for every predicate that holds, so adding a predicate there changes the
 * width. formatTime picks a date pattern by comparing the received time with the current clock,
 * and its week check shifts the two Calendar objects it creates and then restores them.
 */
package com.eldaren.email.ui.list.view;

import com.eldaren.email.R;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.utils.EntityBaseHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EmailItemViewHelper {
    /**
     * Requires the item to return a non-null message. The test itself is
     * MailboxUtils.isDisplayable on that message's mailbox.
     */
    public static boolean isInSpecialMailbox(DisplayItem displayItem) {
        return displayItem != null && MailboxUtils.isDisplayable(displayItem.getMessage().getMailbox());
    }

    public static boolean isInOutboxLike(DisplayItem displayItem){
        return displayItem != null && MailboxUtils.isOutboxLike(displayItem.getMailboxType());
    }

    public static boolean isInTrashLike(DisplayItem displayItem){
        return displayItem != null && MailboxUtils.isTrashLike(displayItem.getMailboxType());
    }

    public static boolean isDraftItem(DisplayItem displayItem) {
        return displayItem != null && MailboxUtils.isDraft(displayItem.getMailbox());
    }

    /**
     * True only for mailbox type 4 with the encrypted flag set. isSendQueued and
     * isSentAwaitingDelivery both require the flag to be cleared, so at most one of these three
     * predicates holds for an item.
     */
    public static boolean isSendFailed(DisplayItem displayItem){
        return displayItem != null && displayItem.getMailboxType() == 4
                && displayItem.isEncrypted();
    }

    /**
     * Needs a non-null mailbox whose total count is exactly 4, a signed message from
     * EntityBaseHelper.messageOf, and an active send status. The checks short-circuit left to
     * right, so messageOf is not called when the mailbox test fails.
     */
    public static boolean canUnsend(IEntityBase entityBase, IBaseMailbox mailbox){
        return mailbox != null && mailbox.getTotalCount() == 4 &&
                EntityBaseHelper.messageOf(entityBase, mailbox).isSigned() && isSendStatusActive(entityBase);
    }

    /**
     * Reads EntityBaseHelper.getDefaultSendStatus and counts CANCELLING and SENDING as active.
     */
    private static boolean isSendStatusActive(IEntityBase base){
        EntityBaseHelper.SendStatus status = EntityBaseHelper.getDefaultSendStatus();
        return status == EntityBaseHelper.SendStatus.CANCELLING
                || status == EntityBaseHelper.SendStatus.SENDING;
    }

    public static boolean isSendQueued(DisplayItem displayItem){
        return displayItem != null && displayItem.getMailboxType() == 4
                && !displayItem.isEncrypted()
                && isSendTaskActive(displayItem);
    }

    /**
     * Differs from isSendQueued in needing isSent and no active job, so for a non-encrypted type-4
     * item the two never both hold.
     */
    public static boolean isSentAwaitingDelivery(DisplayItem displayItem){
        return displayItem != null && displayItem.getMailboxType() == 4
                && displayItem.isSent()
                && !displayItem.isEncrypted()
                && !isSendTaskActive(displayItem);
    }

    /**
     * True for any non-null item outside mailbox type 4. For type-4 items it is true only once no
     * send job is active. getAvailableWidth reserves an icon width for this case.
     */
    public static boolean isNotPendingSend(DisplayItem displayItem){
        return displayItem != null
                && (displayItem.getMailboxType() != 4 || !isSendTaskActive(displayItem));
    }

    /**
     * Any job status other than PENDING, RUNNING or CANCELLING, including null, counts as not
     * active.
     */
    private static boolean isSendTaskActive(DisplayItem displayItem){
        return displayItem != null
                && (displayItem.getJobStatus() == HandlerStatus.PENDING
                    || displayItem.getJobStatus() == HandlerStatus.RUNNING
                    || displayItem.getJobStatus() == HandlerStatus.CANCELLING);
    }

    /**
     * Starts from the full width, removes iconSize once for each predicate that matches, then
     * truncates toward zero. Example: width 300 and iconSize 20 for a non-type-4 draft item where
     * only isNotPendingSend and isDraftItem hold gives 300 - 20 - 20 = 260. A null item matches
     * nothing, so the result is (int) width.
     */
    public static int getAvailableWidth(float width, float iconSize, DisplayItem displayItem){
        if (isNotPendingSend(displayItem)){
            width = width - iconSize;
        }
        if (isInSpecialMailbox(displayItem)) {
            width = width - iconSize;
        }
        if (isInTrashLike(displayItem)){
            width = width - iconSize;
        }
        if (isInOutboxLike(displayItem)){
            width = width - iconSize;
        }
        if (isDraftItem(displayItem)){
            width = width - iconSize;
        }
        if (isSentAwaitingDelivery(displayItem)){
            width = width - iconSize;
        }
        if (isSendFailed(displayItem)){
            width = width - iconSize;
        }
        if (isSendQueued(displayItem)){
            width = width - iconSize;
        }
        return (int) width;
    }

    /**
     * Compares the received time with now in the default time zone. The same day gives HH:mm. A
     * day in the same month whose day-of-month is less than 2 below today's uses the yesterday
     * resource pattern. A date in the same Monday-first week uses weekday plus time. Other dates
     * this year use the date resource pattern, and other years use yy-MM-dd HH:mm.
     */
    public static String formatTime(long received) {
        Calendar recivedCalendar = Calendar.getInstance();
        recivedCalendar.setTimeInMillis(received);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        if (recivedCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
            if (recivedCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)) {
                if (recivedCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                    return new SimpleDateFormat("HH:mm",
                            UIEnvironmentUtils.getLocale()).format(received);
                } else if (currentCalendar.get(Calendar.DAY_OF_MONTH) - recivedCalendar.get(Calendar.DAY_OF_MONTH) < 2) {
                    // Example: received on the 14th with today the 15th gives a difference of 1,
                    // so this pattern applies. On the 1st of a month, the previous day falls in
                    // another month and takes the date branch below instead.
                    return new SimpleDateFormat(UIEnvironmentUtils.getResources().getString(R.string.style_yesterday),
                            UIEnvironmentUtils.getLocale()).format(received);
                } else if (isSameWeek(recivedCalendar, currentCalendar, Calendar.MONDAY)) {
                    return new SimpleDateFormat("EHH:mm",
                            UIEnvironmentUtils.getLocale()).format(received);
                } else {
                    return new SimpleDateFormat(UIEnvironmentUtils.getResources().getString(R.string.style_date),
                            UIEnvironmentUtils.getLocale()).format(received);
                }
            } else {
                return new SimpleDateFormat(UIEnvironmentUtils.getResources().getString(R.string.style_date),
                        UIEnvironmentUtils.getLocale()).format(received);
            }
        } else {
            return new SimpleDateFormat("yy-MM-dd HH:mm", UIEnvironmentUtils.getLocale()).format(received);
        }
    }

    // Shifts both dates so that weeks start on the given day, compares their week of year, then restores them.
    private static boolean isSameWeek(Calendar oldDate, Calendar newDate, int firstDayOfWeek) {
        // This is how many days to step back so that the requested first day lines up with the
        // calendar's own. With MONDAY (2) requested and a SUNDAY (1) calendar, it is (7 + 2 - 1) %
        // 7 = 1. When the two days match, it is 0 and nothing moves.
        int oldDay = (7 + firstDayOfWeek - oldDate.getFirstDayOfWeek()) % 7;
        int newDay = (7 + firstDayOfWeek - newDate.getFirstDayOfWeek()) % 7;
        oldDate.add(Calendar.DATE, -oldDay);
        newDate.add(Calendar.DATE, -newDay);
        boolean result = oldDate.get(Calendar.WEEK_OF_YEAR) == newDate.get(Calendar.WEEK_OF_YEAR);
        // Adds the same offsets back, so the calendars leave with their original times.
        oldDate.add(Calendar.DAY_OF_MONTH, oldDay);
        newDate.add(Calendar.DAY_OF_MONTH, newDay);
        return result;
    }
}
