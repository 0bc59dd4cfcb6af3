/*
 * Builds the upload body of a tasks sync from one TasksLocalChange for a single collection.
 * getSyncParams offers only that collection, and hasPendingChanges asks the local change.
 * writeChanges skips initial syncs, then writes adds, changes and deletes in that order.
 * beginSection opens one wrapping element 22 on the first item written, and writeChanges closes it
 * only if it was opened. writeTaskFields and writeRecurrence fill each task, supplying defaults
 * for some required values and throwing EasParser$EasParserException on missing required data or
 * out-of-range numbers.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import android.text.TextUtils;
import com.eldaren.email.api.model.tasks.Recurrence;
import com.eldaren.email.api.model.tasks.Task;
import com.eldaren.email.api.model.tasks.TasksLocalChange;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.EasParser$EasParserException;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.exchange.eas.itemsync.UpSyncCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.DateTimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class TasksUpSyncCommand extends UpSyncCommand {
    private TasksUpSyncCommand$TasksUpSyncParams syncParams;
    private TasksLocalChange localChange;
    private static final String TAG = TasksUpSyncCommand.class.getSimpleName();
    /**
     * Records whether element 22 has been opened during the current writeChanges call. It is reset
     * at the start of each call and checked at the end.
     */
    private boolean sectionOpened = false;

    public TasksUpSyncCommand(EasCommand$ValidateParams validateParams,
                             TasksUpSyncCommand$TasksUpSyncParams syncParams,
                             TasksLocalChange localChange) {
        super(validateParams);
        // Both objects are stored as given. localChange is read again on every hasPendingChanges
        // and writeChanges call.
        this.syncParams = syncParams;
        this.localChange = localChange;
    }

    @Override
    protected Collection<SyncCommand$SyncParams> getSyncParams() {
        // Holds a single entry, the collection this command was built for. A new list is made on
        // each call.
        Collection<SyncCommand$SyncParams> collection = new ArrayList<SyncCommand$SyncParams>();
        collection.add(syncParams);
        return collection;
    }

    @Override
    protected boolean hasPendingChanges() {
        return localChange.hasChanges();
    }

    @Override
    protected String getTypeName() {
        return "Tasks";
    }

    @Override
    protected boolean writeChanges(Serializer s, SyncCommand$SyncParams syncParams) throws IOException {
        // For an initial sync nothing is written and false is returned, even when localChange has
        // pending tasks.
        if(syncParams.isInitialSync()) {
            return false;
        } else {
            // Reset so a second call on the same command opens its own section rather than
            // assuming one is still open.
            sectionOpened = false;
            for(Task task : localChange.getAddedTasks()) {
                writeAdd(s, task);
            }

            for(Task task : localChange.getUpdatedTasks()) {
                writeChange(s, task);
            }

            for(Task task : localChange.getDeletedTasks()) {
                writeDelete(s, task);
            }

            // If every add was skipped for lacking a client id and there were no updates or
            // deletes, nothing was opened or closed, yet true is still returned.
            if (sectionOpened) {
                s.end();
            }
            return true;
        }
    }

    /**
     * Opens element 22 at most once per writeChanges call, on the first item actually written.
     */
    private void beginSection(final Serializer s) throws IOException {
        if(!sectionOpened) {
            s.start(22);
            sectionOpened = true;
        }
    }

    private void writeAdd(Serializer s, Task task) throws IOException {
        String clientId = task.getClientId();

        // Checked before beginSection, so a skipped add never opens an empty section.
        if(clientId == null) {
            LogUtils.e(TAG, "clientId is null! This should be well prepared");
            return;
        }

        beginSection(s);

        // Adds identify the task by client id under 12, whereas changes and deletes use the server
        // id under 13.
        s.start(7)
                .data(12, clientId);
        s.start(29);
        writeTaskFields(task, s);
        s.end().end();
    }

    private void writeChange(Serializer s, Task task) throws IOException {
        String serverId = task.getServerId();

        beginSection(s);

        s.start(8)
                .data(13, serverId);
        s.start(29);
        writeTaskFields(task, s);
        s.end().end();
    }

    private void writeDelete(Serializer s, Task task) throws IOException {
        String serverId = task.getServerId();

        beginSection(s);

        s.start(9)
                .data(13, serverId).end();
    }

    /**
     * Writes the task's fields under the 29 element the caller opened; a null task leaves that
     * element empty. Missing values are handled per field: some get defaults, some are omitted,
     * and a complete task without a positive completion time throws.
     */
    private void writeTaskFields(Task task, Serializer s) throws IOException {
        if(task != null) {
            // protocol versions below 12.0 take the body inline, newer ones a body element
            if(Eas.parseProtocolVersion(getProtocolVersion()) < 12.0) {
                s.writeData(task.getBody(), 581);
            } else {
                s.start(1098);
                s.data(1094, "1");
                s.writeData(task.getBody(), 1099);
                s.end();
            }

            //categories
            s.start(584);
            for(String category : task.getCategories()) {
                if(!TextUtils.isEmpty(category)) {
                    s.data(585, category);
                }
            }
            s.end();

            //complete
            String complete = formatBoolean(task.getComplete());
            s.data(586, complete);
            if (TextUtils.equals("1", complete)) {
                //date completed is required if task is complete
                if (task.getDateCompleted() == null || task.getDateCompleted() <= 0) {
                    LogUtils.e(TAG, "task is complete but data complete is null!");
                    throw new EasParser$EasParserException("task is complete but data complete is null! ");
                }

                s.data(587, DateTimeUtils.format(task.getDateCompleted()));
            }

            // Date fields are sent only when positive; null, zero and negative times are all
            // omitted.
            if (hasPositiveValue(task.getDueDate())) {
                s.data(588, DateTimeUtils.format(task.getDueDate()));
            }

            //importance is required
            int importance = task.getImportance() != null ? task.getImportance() : 1;
            s.data(590, String.valueOf(importance));

            writeRecurrence(task.getRecurrence(), s);

            // The reminder flag is always sent, with null treated as "0".
            s.data(603, formatBoolean(task.getReminderSet()));

            if (hasPositiveValue(task.getReminderTime())) {
                s.data(604, DateTimeUtils.format(task.getReminderTime()));
            }

            // Sensitivity falls back to 0 when unset, just as importance falls back to 1 above.
            int sensitivity = task.getSensitivity() != null ? task.getSensitivity() : 0;
            s.data(605, String.valueOf(sensitivity));

            if (hasPositiveValue(task.getStartDate())) {
                s.data(606, DateTimeUtils.format(task.getStartDate()));
            }

            s.writeData(task.getSubject(), 608);

            if (hasPositiveValue(task.getUtcDueDate())) {
                s.data(589, DateTimeUtils.format(task.getUtcDueDate()));
            }

            if (hasPositiveValue(task.getUtcStartDate())) {
                s.data(607, DateTimeUtils.format(task.getUtcStartDate()));
            }
        }
    }

    /**
     * Writes a 591 block only for a non-null recurrence. Type and a positive start are required,
     * and each optional integer is range-checked before it is written. Any violation is logged and
     * thrown as EasParser$EasParserException. Example: an interval of 1000 fails the 0 to 999
     * check and throws with the value in its message, while 999 is written as "999".
     */
    private void writeRecurrence(Recurrence recurrence, Serializer s) throws IOException {
        if(recurrence != null) {
            s.start(591);
            //type is required if recurrence is not null
            if (recurrence.getType() == null) {
                LogUtils.e(TAG, "type is a required field but value is null!");
                throw new EasParser$EasParserException("type is a required field but value is null!");
            }
            s.data(592, String.valueOf(recurrence.getType()));

            //start is required if recurrence is not null
            if (!hasPositiveValue(recurrence.getStart())) {
                LogUtils.e(TAG, "start is a required field but value is null!");
                throw new EasParser$EasParserException("start is a required field but value is null!");
            }
            s.data(593, DateTimeUtils.format(recurrence.getStart()));

            //until is optional
            if(hasPositiveValue(recurrence.getUntil())) {
                s.data(594, DateTimeUtils.format(recurrence.getUntil()));
            }

            //occurrences is optional
            if (recurrence.getOccurrences() != null) {
                s.data(595, String.valueOf(recurrence.getOccurrences()));
            }

            //interval is optional
            if (recurrence.getInterval() != null) {
                int interval = recurrence.getInterval();
                if (0 <= interval && interval <= 999) {
                    s.data(596, String.valueOf(interval));
                } else {
                    LogUtils.e(TAG, "interval is invalid ! value is " + interval);
                    throw new EasParser$EasParserException("interval is invalid ! value is " + interval);
                }
            }

            //day of week is optional
            if (recurrence.getDayOfWeek() != null) {
                s.data(598, String.valueOf(recurrence.getDayOfWeek()));
            }

            //day of month is optional
            if (recurrence.getDayOfMonth() != null) {
                int dayOfMonth = recurrence.getDayOfMonth();
                if (1 <= dayOfMonth && dayOfMonth <= 31) {
                    s.data(597, String.valueOf(dayOfMonth));
                } else {
                    LogUtils.e(TAG, "DayOfMonth is invalid ! value is " + dayOfMonth);
                    throw new EasParser$EasParserException("DayOfMonth is invalid ! value is " + dayOfMonth);
                }
            }

            //week of month is optional
            if (recurrence.getWeekOfMonth() != null) {
                int weekOfMonth = recurrence.getWeekOfMonth();
                if (1 <= weekOfMonth && weekOfMonth <= 5) {
                    s.data(599, String.valueOf(weekOfMonth));
                } else {
                    LogUtils.e(TAG, "WeekOfMonth is invalid ! value is " + weekOfMonth);
                    throw new EasParser$EasParserException("WeekOfMonth is invalid ! value is " + weekOfMonth);
                }
            }

            //month of year is optional
            if (recurrence.getMonthOfYear() != null) {
                int monthOfYear = recurrence.getMonthOfYear();
                if (1 <= monthOfYear && monthOfYear <= 12) {
                    s.data(600, String.valueOf(monthOfYear));
                } else {
                    LogUtils.e(TAG, "MonthOfYear is invalid ! value is " + monthOfYear);
                    throw new EasParser$EasParserException("MonthOfYear is invalid ! value is " + monthOfYear);
                }
            }

            //regenerate is optional
            if (recurrence.getRegenerate() != null) {
                s.data(601, String.valueOf(recurrence.getRegenerate()));
            }

            //deadOccur is optional
            if (recurrence.getDeadOccur() != null) {
                int deadOccur = recurrence.getDeadOccur();
                if (0 <= deadOccur && deadOccur <= 255) {
                    s.data(602, String.valueOf(deadOccur));
                } else {
                    LogUtils.e(TAG, "DeadOccur is invalid ! value is " + deadOccur);
                    throw new EasParser$EasParserException("DeadOccur is invalid ! value is " + deadOccur);
                }
            }

            //calendar type is optional
            if (recurrence.getCalendarType() != null) {
                s.data(612, String.valueOf(recurrence.getCalendarType()));
            }


            //leap month is optional
            if (recurrence.getIsLeapMonth() != null) {
                s.data(613, formatBoolean(recurrence.getIsLeapMonth()));
            }

            //first day of week is optional
            if (recurrence.getFirstDayOfWeek() != null) {
                int firstDayOfWeek = recurrence.getFirstDayOfWeek();
                if (0 <= firstDayOfWeek && firstDayOfWeek <= 6) {
                    s.data(614, String.valueOf(firstDayOfWeek));
                } else {
                    LogUtils.e(TAG, "FirstDayOfWeek is invalid ! value is " + firstDayOfWeek);
                    throw new EasParser$EasParserException("FirstDayOfWeek is invalid ! value is " + firstDayOfWeek);
                }
            }
            s.end();
        }
    }

    /**
     * Null is treated as false, so an unset Boolean is written as "0".
     */
    private String formatBoolean(Boolean value) {
        if(value == null) {
            return "0";
        } else {
            return value ? "1" : "0";
        }
    }

    /**
     * True only for a non-null value above zero; 0 and negative times count as absent.
     */
    private boolean hasPositiveValue(Long value) {
        return value != null && value > 0;
    }
}
