/*
 * Uploads locally made task changes for one Tasks collection as an AirSync request. writeRequest
 * reads the added, changed and deleted records from the ChangeSet and writes them in that order,
 * opening one shared Commands element only when the first command is written. Each Add or Change
 * carries the task as written by writeTaskBody and writeRecurrence, with the same AccountConfig
 * and SyncConfig field pairing that TasksResponseParser reads. A missing required recurrence
 * field, a completed task without a completion time, or a recurrence value out of range throws
 * IOException and abandons the request part way.
 */
package com.eldaren.email.eas.task;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.AirSyncCommand;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.helper.DateUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.AccountConfig;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.send.dto.SyncConfig;
import com.eldaren.email.sync.changes.ChangeSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

public class TasksUpSyncCommand extends AirSyncCommand {

    /**
     * The single collection this command syncs; getFolders wraps it in a one-element list.
     */
    private FolderSpec folder;
    private ChangeSet taskStore;
    /**
     * True once the Commands element is open within the current writeRequest call.
     */
    private boolean commandsOpened = false;

    public TasksUpSyncCommand(Command.CommandParams commandParams, FolderSpec folder, ChangeSet taskStore) {
        super(commandParams);
        this.folder = folder;
        this.taskStore = taskStore;
    }

    @Override
    protected Collection<MailboxParams> getFolders() {
        // A fresh list on each call, always holding exactly the one folder.
        Collection<MailboxParams> collection = new ArrayList<MailboxParams>();
        collection.add(folder);
        return collection;
    }

    @Override
    protected boolean hasChanges() {
        // Whether there is anything to upload is decided entirely by the ChangeSet.
        return taskStore.hasChanges();
    }

    @Override
    protected String getCollectionName() {
        return "Tasks";
    }

    @Override
    protected boolean writeRequest(WbxmlWriter writer, MailboxParams p) throws IOException {
        boolean executed = false;
        // A skipped folder writes nothing and reports false.
        if (!p.shouldSkip()) {
            // Reset so that state left by an earlier request cannot stop Commands from being
            // opened here.
            commandsOpened = false;
            Collection<AccountConfig> added = taskStore.getAdded();
            for (AccountConfig task : added) {
                writeAdd(writer, task);
            }
            Collection<AccountConfig> changed = taskStore.getChanged();
            for (AccountConfig task : changed) {
                writeChange(writer, task);
            }
            Collection<AccountConfig> deleted = taskStore.getDeleted();
            for (AccountConfig task : deleted) {
                writeDelete(writer, task);
            }
            // Commands is closed only if some add, change or delete opened it, so an empty
            // ChangeSet, or one whose adds all lack a client id, writes no empty Commands element.
            if (commandsOpened)
                writer.end();
            // True whenever the folder was not skipped, even if no command was written.
            executed = true;
        }
        return executed;
    }

    private void openCommands(WbxmlWriter writer) {
        // Only the first command of a request opens Commands; later ones append inside it.
        if (!commandsOpened) {
            writer.start(EasTag.AirSync_Commands);
            commandsOpened = true;
        }
    }

    private void writeAdd(WbxmlWriter writer, AccountConfig task) throws IOException {
        String clientId = task.getIncomingServer();
        // An add without a client id is logged and left out of the request without opening
        // Commands; the other tasks are still written.
        if (clientId == null) {
            Logger2.debug("TasksUpSyncCommand", "clientId is null! This should be well prepared");
        } else {
            openCommands(writer);
            // Produces Add holding ClientId and then ApplicationData with the task fields; the two
            // end calls close ApplicationData and then Add.
            writer.start(EasTag.AirSync_Add).data(EasTag.AirSync_ClientId, clientId);
            writer.start(EasTag.AirSync_ApplicationData);
            writeTaskBody(task, writer);
            writer.end().end();
        }
    }

    private void writeChange(WbxmlWriter writer, AccountConfig task) throws IOException {
        // A change is addressed by the server id in outgoingServer, the field the parser fills
        // from ServerId.
        String serverId = task.getOutgoingServer();
        openCommands(writer);
        writer.start(EasTag.AirSync_Change).data(EasTag.AirSync_ServerId, serverId);
        writer.start(EasTag.AirSync_ApplicationData);
        writeTaskBody(task, writer);
        writer.end().end();
    }

    private void writeDelete(WbxmlWriter writer, AccountConfig task) throws UnsupportedEncodingException {
        // A delete sends only the ServerId, with no ApplicationData.
        String serverId = task.getOutgoingServer();
        openCommands(writer);
        writer.start(EasTag.AirSync_Delete).data(EasTag.AirSync_ServerId, serverId).end();
    }

    private void writeTaskBody(AccountConfig task, WbxmlWriter writer)
            throws IOException {
        // A null task leaves ApplicationData empty.
        if (task != null) {
            // Protocol versions below 120 get the Tasks Body element holding the text directly;
            // others get an AirSyncBase Body with Type and Data children. These are the two forms
            // TasksResponseParser accepts.
            if (getProtocolVersion() < 120) {
                writer.data(EasTag.Tasks_Body, task.getUsername());
            } else {
                writer.start(EasTag.AirSyncBase_Body);
                // Set the BodyType as plain text
                writer.data(EasTag.AirSyncBase_Type, "1");
                writer.data(EasTag.AirSyncBase_Data, task.getUsername());
                writer.end();
            }

            // Subject comes from host, where TasksResponseParser stores it.
            writer.data(EasTag.Tasks_Subject, task.getHost());

            // An unset importance is sent as 1, and sensitivity further down defaults to 0 the
            // same way.
            int importance = task.getPort() != null ? task.getPort() : 1;
            writer.data(EasTag.Tasks_Importance, String.valueOf(importance));

            // Each date is sent only when isSet, so a null, 0 or negative time omits the element.
            if (isSet(task.getExpiresAt())) {
                String utcStartDate = DateUtils2.formatIso8601(task.getExpiresAt());
                writer.data(EasTag.Tasks_UtcStartDate, utcStartDate);
            }
            
            if(isSet(task.getQuota())) {
                String startDate = DateUtils2.formatIso8601(task.getQuota());
                writer.data(EasTag.Tasks_StartDate, startDate);
            }

            if (isSet(task.getUsedBytes())) {
                String utcDueDate = DateUtils2.formatIso8601(task.getUsedBytes());
                writer.data(EasTag.Tasks_UtcDueDate, utcDueDate);
            }

            if (isSet(task.getUpdatedAt())) {
                String dueDate = DateUtils2.formatIso8601(task.getUpdatedAt());
                writer.data(EasTag.Tasks_DueDate, dueDate);
            }

            // Categories is always written, even with no aliases; null or empty names are dropped,
            // so ["Work", ""] yields one Category.
            writer.start(EasTag.Tasks_Categories);
            for (String alias : task.getAliases()) {
                if (!TextUtils2.isEmpty(alias)) {
                    writer.data(EasTag.Tasks_Category, alias);
                }
            }
            writer.end();

            writeRecurrence(task.getSyncConfig(), writer);

            // A null enabled flag counts as not complete and is sent as "0".
            String complete = booleanToString(task.isEnabled());
            writer.data(EasTag.Tasks_Complete, complete);
            if (TextUtils2.contentEquals("1", complete)) {
                // A completed task must carry a createdAt above 0 as its completion time;
                // otherwise the IOException stops the request after Complete has already been
                // written.
                if (task.getCreatedAt() != null && task.getCreatedAt() > 0) {
                    String dateCompleted = DateUtils2.formatIso8601(task.getCreatedAt());
                    writer.data(EasTag.Tasks_DateCompleted, dateCompleted);
                } else {
                    Logger2.debug("TasksUpSyncCommand", "task is complete but data complete is null!");
                    throw new IOException("task is complete but data complete is null! ");
                }
            }

            int sensitivity = task.getTimeout() != null ? task.getTimeout() : 0;
            writer.data(EasTag.Tasks_Sensitivity, String.valueOf(sensitivity));

            if (isSet(task.getLastLogin())) {
                String reminderTime = DateUtils2.formatIso8601(task.getLastLogin());
                writer.data(EasTag.Tasks_ReminderTime, reminderTime);
            }

            // ReminderSet is always sent, as "0" when ssl is null or false.
            writer.data(EasTag.Tasks_ReminderSet, booleanToString(task.isSsl()));
        }
    }

    private void writeRecurrence(SyncConfig syncConfig, WbxmlWriter writer) throws IOException {
        // No SyncConfig means no Recurrence element at all; when one is present, Type and Start
        // are required and each bounded field is checked before it is written.
        if (syncConfig != null) {
            writer.start(EasTag.Tasks_Recurrence);
            if (syncConfig.getSyncType() != null) {
                int type = syncConfig.getSyncType();
                writer.data(EasTag.Tasks_Type, String.valueOf(type));
            } else {
                Logger2.debug("TasksUpSyncCommand", "type is a required field but value is null!");
                throw new IOException("type is a required field but value is null!");
            }

            // Start is read from lastSyncTime and must pass isSet, so 0 fails the same way as
            // null.
            if (isSet(syncConfig.getLastSyncTime())) {
                String start = DateUtils2.formatIso8601(syncConfig.getLastSyncTime());
                writer.data(EasTag.Tasks_Start, start);
            } else {
                // Type and start are required fields when committing a recurring
                // task operation.
                Logger2.debug("TasksUpSyncCommand", "start is a required field but value is null!");
                throw new IOException("start is a required field but value is null!");
            }

            // Until, read from createdTime, is optional and omitted like any unset date.
            if (isSet(syncConfig.getCreatedTime())) {
                String until = DateUtils2.formatIso8601(syncConfig.getCreatedTime());
                writer.data(EasTag.Tasks_Until, until);
            }

            if (syncConfig.getUnreadCount() != null) {
                int occurrences = syncConfig.getUnreadCount();
                writer.data(EasTag.Tasks_Occurrences, String.valueOf(occurrences));
            }

            // Interval is read from totalCount; 999 is written, while 1000 or -1 throws.
            if (syncConfig.getTotalCount() != null) {
                int interval = syncConfig.getTotalCount();
                // value range [ 0, 999]
                if (interval >= 0 && interval <= 999) {
                    writer.data(EasTag.Tasks_Interval, String.valueOf(interval));
                } else {
                    Logger2.debug("TasksUpSyncCommand", "interval is invalid ! value is " + interval);
                    throw new IOException("interval is invalid ! value is " + interval);
                }

            }

            // DayOfWeek from status and Occurrences from unreadCount are written without a range
            // check.
            if (syncConfig.getStatus() != null) {
                int dayOfWeek = syncConfig.getStatus();
                writer.data(EasTag.Tasks_DayOfWeek, String.valueOf(dayOfWeek));
            }

            // DayOfMonth is read from errorCode; for example 31 passes, while 0 or 32 throws.
            if (syncConfig.getErrorCode() != null) {
                int dayOfMonth = syncConfig.getErrorCode();
                // value range [1, 31]
                if (dayOfMonth >= 1 && dayOfMonth <= 31) {
                    writer.data(EasTag.Tasks_DayOfMonth, String.valueOf(dayOfMonth));
                } else {
                    Logger2.debug("TasksUpSyncCommand", "DayOfMonth is invalid ! value is "
                            + dayOfMonth);
                    throw new IOException("DayOfMonth is invalid ! value is " + dayOfMonth);
                }
            }

            // WeekOfMonth is read from retryCount and must be 1 to 5, so 6 throws.
            if (syncConfig.getRetryCount() != null) {
                int weekOfMonth = syncConfig.getRetryCount();
                if (weekOfMonth >= 1 && weekOfMonth <= 5) {
                    writer.data(EasTag.Tasks_WeekOfMonth, String.valueOf(weekOfMonth));
                } else {
                    Logger2.debug("TasksUpSyncCommand", "WeekOfMonth is invalid ! value is "
                            + weekOfMonth);
                    throw new IOException("WeekOfMonth is invalid ! value is " + weekOfMonth);
                }
            }

            // MonthOfYear is read from retryDelay and must be 1 to 12, so 0 or 13 throws.
            if (syncConfig.getRetryDelay() != null) {
                int monthOfYear = syncConfig.getRetryDelay();
                if (monthOfYear < 1 || monthOfYear > 12) {
                    Logger2.debug("TasksUpSyncCommand", "MonthOfYear is invalid ! value is "
                            + monthOfYear);
                    throw new IOException("MonthOfYear is invalid ! value is " + monthOfYear);
                }

                writer.data(EasTag.Tasks_MonthOfYear, String.valueOf(monthOfYear));
            }

            // Regenerate and CalendarType pass through without a range check.
            if (syncConfig.getPendingCount() != null) {
                int regenerate = syncConfig.getPendingCount();
                writer.data(EasTag.Tasks_Regenerate, String.valueOf(regenerate));
            }

            // DeadOccur is read from serverVersion and must fit 0 to 255.
            if (syncConfig.getServerVersion() != null) {
                int deadOccur = syncConfig.getServerVersion();
                if (deadOccur < 0 || deadOccur > 255) {
                    Logger2.debug("TasksUpSyncCommand", "DeadOccur is invalid ! value is " + deadOccur);
                    throw new IOException("DeadOccur is invalid ! value is " + deadOccur);
                }
                writer.data(EasTag.Tasks_DeadOccur, String.valueOf(deadOccur));
            }

            if (syncConfig.getSyncWindow() != null) {
                int calendarType = syncConfig.getSyncWindow();
                writer.data(EasTag.Tasks_CalendarType, String.valueOf(calendarType));
            }

            // IsLeapMonth is written only when set, as "1" or "0".
            if (syncConfig.isInitialSyncDone() != null) {
                writer.data(EasTag.Tasks_IsLeapMonth, booleanToString(syncConfig.isInitialSyncDone()));
            }

            // FirstDayOfWeek is read from revision and must be 0 to 6, so 7 throws.
            if (syncConfig.getRevision() != null) {
                int firstDayOfWeek = syncConfig.getRevision();
                if (firstDayOfWeek < 0 || firstDayOfWeek > 6) {
                    Logger2.debug("TasksUpSyncCommand", "FirstDayOfWeek is invalid ! value is "
                            + firstDayOfWeek);
                    throw new IOException("FirstDayOfWeek is invalid ! value is " + firstDayOfWeek);
                }
                writer.data(EasTag.Tasks_FirstDayOfWeek, String.valueOf(firstDayOfWeek));
            }
            // Closes Recurrence; reached only when every check above has passed.
            writer.end();

        }
    }

    private String booleanToString(Boolean b) {
        // Turns a nullable flag into its request text: null and false give "0", and true gives
        // "1".
        return b == null ? "0" : b ? "1" : "0";
    }

    private boolean isSet(Long l) {
        // A time counts as set only when it is positive, so 0 is treated like null and the epoch
        // instant itself is never sent.
        return l != null && l > 0;
    }

    public static class FolderSpec extends MailboxParams {
        /**
         * Collection id given at construction; this class only stores it.
         */
        public final String collectionId;

        public FolderSpec(String collectionId, MessageOptions options) {
            super(options);
            this.collectionId = collectionId;
        }
    }
}
