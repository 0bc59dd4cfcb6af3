/*
 * Turns an AirSync response for the Tasks collection into a TaskChanges. parseChanges reads the
 * response through EasParser. The Add, Change, Delete and SoftDelete handlers record into one
 * shared TaskChanges, and Add and Change pass their ApplicationData to helpers that decode the
 * body, categories and recurrence. Task fields are stored on AccountConfig and recurrence on
 * SyncConfig, with the same field pairing that TasksUpSyncCommand writes back. Every loop reads
 * tokens until END closes the current element, fails on a token with no tag, and skips tags it
 * does not handle.
 */
package com.eldaren.email.eas.task;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasParser;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.AccountConfig;
import com.eldaren.email.send.dto.SyncConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TasksResponseParser extends EasParser {
    public TasksResponseParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * One TaskChanges per parser, and entries accumulate across every handler call, so a parser
     * instance yields a single result object.
     */
    private TaskChanges changes = new TaskChanges();
    
    public TaskChanges parseChanges() throws EasStatusException, IOException {
        try {
            // The response read by EasParser is attached to changes, and that same object is
            // returned.
            EasResponse response = super.readResponse();
            changes.setResponse(response);
            return changes;
        } catch(EasParseException e) {
            // onParseFailed runs only for parse errors, before the error is rethrown unchanged;
            // IOException and EasStatusException pass straight up.
            onParseFailed();
            throw e;
        } finally {
            // finishParse runs on success and on every failure path.
            finishParse();
        }
    }

    @Override
    protected void parseAdd() throws EasParseException, UnsupportedEncodingException {
        // ServerId goes to outgoingServer and ApplicationData fills the rest; an Add with no
        // ServerId is still recorded without one.
        AccountConfig task = new AccountConfig();
        while (WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                // A token with no known tag aborts the whole parse, unlike an unhandled tag, which
                // is only skipped.
                throw new EasParseException("the eas tag is null when parse AirSync Add for task");
            }
            switch (tag) {
                case AirSync_ServerId:
                    task.setOutgoingServer(getValue());
                    break;
                case AirSync_ApplicationData:
                    parseApplicationData(task);
                    break;
                default:
                    // Unhandled child elements are skipped instead of failing the parse.
                    skipTag();
                    break;
            }
        }
        // The task is recorded only after END, so a parse error inside the element leaves the
        // partial task out.
        changes.addAddedTask(task);
    }

    @Override
    protected void parseDelete() throws EasParseException, UnsupportedEncodingException {
        // Each ServerId child adds one id, so a Delete with several ServerId elements records
        // several and one with none records nothing.
        while (WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse AirSync Delete for task");
            }
            switch (tag) {
                case AirSync_ServerId:
                    changes.addDeletedId(getValue());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        
    }

    @Override
    protected void parseChange() throws EasParseException, UnsupportedEncodingException {
        // Same field pairing as parseAdd; the result goes to the changed list instead of the added
        // list.
        AccountConfig task = new AccountConfig();
        while (WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse AirSync Change for task");
            }
            switch (tag) {
                case AirSync_ServerId:
                    task.setOutgoingServer(getValue());
                    break;

                case AirSync_ApplicationData:
                    parseApplicationData(task);
                    break;

                default:
                    skipTag();
                    break;
            }
        }
        changes.addChangedTask(task);
    }
    
    @Override
    protected void parseSoftDelete() throws EasParseException, UnsupportedEncodingException {
        // Ids land in removedIds, kept apart from the ids of plain Delete elements.
        while (WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse AirSync SoftDelete for task");
            }
            switch (tag) {
                case AirSync_ServerId:
                    changes.addRemovedId(getValue());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }
    
    /**
     * Fills task from one ApplicationData element: Subject to host, body to username, Categories
     * to aliases, Complete to enabled, DateCompleted to createdAt, DueDate to updatedAt,
     * Importance to port, Recurrence to syncConfig, ReminderSet to ssl, ReminderTime to lastLogin,
     * Sensitivity to timeout, StartDate to quota, UtcDueDate to usedBytes and UtcStartDate to
     * expiresAt.
     */
    private void parseApplicationData(AccountConfig task) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse AirSync ApplicationData for task");
            }
            switch (tag) {
                // Both body forms land in username; if a response carried both, the later one
                // wins.
                case AirSyncBase_Body:  // EAS 12.0 and later format
                    task.setUsername(parseBody());
                    break;

                case Tasks_Body:        // EAS 2.5 format
                    task.setUsername(getValue());
                    break;

                case Tasks_Categories:
                    task.setAliases(parseCategories());
                    break;

                case Tasks_Complete:
                    // Only the exact text "1" counts as complete, so "0", "true" or an empty value
                    // all give false.
                    task.setEnabled(TextUtils2.contentEquals("1", getValue()));
                    break;

                case Tasks_DateCompleted:
                    // A result of -1 is not stored, so the field keeps whatever value it had; the
                    // same check guards every date below.
                    long time = getValueAsTime();
                    if(-1 != time) {
                        task.setCreatedAt(time);
                    }
                    break;

                case Tasks_DueDate:
                    time = getValueAsTime();
                    if(-1 != time) {
                        task.setUpdatedAt(time);
                    }
                    break;

                case Tasks_Importance:
                    // Importance and Sensitivity are stored as read, with no range check.
                    task.setPort(getValueInt());
                    break;

                case Tasks_Recurrence:
                    task.setSyncConfig(parseRecurrence());
                    break;

                case Tasks_ReminderSet:
                    // ReminderSet uses the same "1"-only rule as Complete.
                    task.setSsl(TextUtils2.contentEquals("1", getValue()));
                    break;

                case Tasks_ReminderTime:
                    time = getValueAsTime();
                    if(-1 != time) {
                        task.setLastLogin(time);
                    }
                    break;

                case Tasks_Sensitivity:
                    task.setTimeout(getValueInt());
                    break;

                case Tasks_StartDate:
                    time = getValueAsTime();
                    if(-1 != time) {
                        task.setQuota(time);
                    }
                    break;

                case Tasks_Subject:
                    task.setHost(getValue());
                    break;

                case Tasks_UtcDueDate:
                    time = getValueAsTime();
                    if(-1 != time) {
                        task.setUsedBytes(time);
                    }
                    break;
                
                case Tasks_UtcStartDate:
                    time = getValueAsTime();
                    if(-1 != time) {
                        task.setExpiresAt(time);
                    }
                    break;

                default:
                    skipTag();
                    break;
            }
        }
    }
    
    private String parseBody()throws EasParseException, UnsupportedEncodingException {
        // Only the Data child is kept; if Data repeats, the last one wins.
        String body = null;
        while(WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse AirSyncBase Body for task");
            }
            switch(tag) {
                case AirSyncBase_Data:
                    body = getValue();
                    break;
                
                default:
                    skipTag();
                    break;
            }
        }
        // A Body without Data gives an empty string rather than null, and CRLF line ends become
        // LF, so "a\r\nb" is stored as "a\nb".
        return null == body ? "" : body.replace("\r\n", "\n");
    }
    
    private List<String> parseCategories() throws EasParseException, UnsupportedEncodingException {
        // Always returns a list, empty when Categories has no Category child; each name is
        // trimmed, so " Work " is stored as "Work".
        List<String> list = new ArrayList<>();
        while(WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse Tasks Categories for task");
            }
            switch(tag) {
                case Tasks_Category:
                    list.add(getValue().trim());
                    break;
                
                default:
                    skipTag();
                    break;
            }
        }
        return list;
    } 
    
    // This method will parse the "Tasks_Recurrence" tag.
    private SyncConfig parseRecurrence() throws EasParseException, UnsupportedEncodingException {
        // Recurrence children map onto SyncConfig: Type to syncType, Start to lastSyncTime, Until
        // to createdTime, Occurrences to unreadCount, Interval to totalCount, DayOfWeek to status,
        // DayOfMonth to errorCode, WeekOfMonth to retryCount, MonthOfYear to retryDelay,
        // Regenerate to pendingCount, DeadOccur to serverVersion, CalendarType to syncWindow,
        // IsLeapMonth to initialSyncDone and FirstDayOfWeek to revision. Values are taken as read;
        // the range checks exist only in TasksUpSyncCommand.
        SyncConfig syncConfig = new SyncConfig();
        long time;
        while(WbxmlDecoder.END != nextToken()) {
            EasTag tag = getTag();
            if(null == tag) {
                throw new EasParseException("the eas tag is null when parse Tasks Recurrence for task");
            }
            switch(tag) {
                case Tasks_Type:
                    syncConfig.setSyncType(getValueInt());
                    break;
                case Tasks_Start:
                    time = getValueAsTime();
                    if(-1 != time) syncConfig.setLastSyncTime(time);
                    break;
                case Tasks_Until:
                    time = getValueAsTime();
                    if(-1 != time) syncConfig.setCreatedTime(time);
                    break;
                case Tasks_Occurrences:
                    syncConfig.setUnreadCount(getValueInt());
                    break;
                case Tasks_Interval:
                    syncConfig.setTotalCount(getValueInt());
                    break;
                case Tasks_DayOfWeek:
                    syncConfig.setStatus(getValueInt());
                    break;
                case Tasks_DayOfMonth:
                    syncConfig.setErrorCode(getValueInt());
                    break;
                case Tasks_WeekOfMonth:
                    syncConfig.setRetryCount(getValueInt());
                    break;
                case Tasks_MonthOfYear:
                    syncConfig.setRetryDelay(getValueInt());
                    break;
                case Tasks_Regenerate:
                    syncConfig.setPendingCount(getValueInt());
                    break;
                case Tasks_DeadOccur:
                    syncConfig.setServerVersion(getValueInt());
                    break;
                case Tasks_CalendarType:
                    syncConfig.setSyncWindow(getValueInt());
                    break;
                case Tasks_IsLeapMonth:
                    syncConfig.setInitialSyncDone(TextUtils2.contentEquals("1", getValue()));
                    break;
                case Tasks_FirstDayOfWeek:
                    syncConfig.setRevision(getValueInt());
                    break;
                default:
                    // An unexpected child is logged as an error but still skipped, so the rest of
                    // the recurrence is kept.
                    Logger2.error(Logger2.Category.EAS, "This tag(%s) should not the child element of Tasks_Recurrence", tag.toString());
                    skipTag();
                    break;
            }
        }
        return syncConfig;
    }
}
