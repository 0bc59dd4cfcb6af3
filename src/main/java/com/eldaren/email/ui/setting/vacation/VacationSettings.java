/*
 * Holds the editable vacation-reply form and converts it to and from a SyncState. The constructor
 * reads the status code, the start and end times, and one message for each source type. toModel
 * builds a fresh SyncState from the current fields. The start and end setters keep the range in
 * order by moving the other end one hour away.
 */
package com.eldaren.email.ui.setting.vacation;

import android.text.format.DateUtils;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.session.SyncState;

import java.util.Map;

import org.jsoup.nodes.Document;

class VacationSettings {
    private boolean enabled;
    private boolean contactsOnly;
    private long startTime;
    private long endTime;
    /**
     * Messages start empty, so toModel can call isEmpty even when the state had no INTERNAL entry.
     */
    private String internalMessage = "";
    private boolean externalEnabled;
    private boolean externalKnownOnly;
    private String externalMessage = "";

    VacationSettings(SyncState syncState){
        Preconditions.checkNotNull(syncState);

        // Status 0 means off and 2 means on for contacts only; any other non-zero value means on
        // for everyone.
        enabled = 0 != syncState.getSyncStatus();
        contactsOnly = 2 == syncState.getSyncStatus();
        startTime = syncState.getLastSyncTime();
        endTime = syncState.getLastModified();

        Map<SyncState.SourceType, SyncState.ItemState> statuses = syncState.getStatuses();
        SyncState.ItemState internalItem = statuses.get(SyncState.SourceType.INTERNAL);
        if(internalItem != null){
            // The message of a cancelled item is parsed as HTML and reduced to plain text;
            // otherwise it is only trimmed.
            internalMessage = internalItem.isCancelled() ? toPlainText(internalItem.getMessage()) : internalItem.getMessage().trim();
        }
        SyncState.ItemState unknownExternal = statuses.get(SyncState.SourceType.UNKNOWN_EXTERNAL);
        if(unknownExternal == null){
            // Missing external entries are replaced with default ItemState objects, so the flag
            // checks below need no null tests.
            unknownExternal = new SyncState.ItemState();
        }
        SyncState.ItemState knownExternal = statuses.get(SyncState.SourceType.KNOWN_EXTERNAL);
        if(knownExternal == null){
            knownExternal = new SyncState.ItemState();
        }
        externalEnabled = knownExternal.isComplete() || unknownExternal.isComplete();
        // If neither external item is complete, externalKnownOnly is set to true, so the
        // known-external message is used. If both are complete, the unknown entry wins:
        // externalKnownOnly becomes false and the unknown-external message is used.
        if(!externalEnabled){
            externalKnownOnly = true;
        }else{
            externalKnownOnly = !unknownExternal.isComplete() && knownExternal.isComplete();
        }

        if(externalKnownOnly){
            externalMessage = knownExternal.isCancelled() ? toPlainText(knownExternal.getMessage()) : knownExternal.getMessage().trim();
        }else{
            externalMessage = unknownExternal.isCancelled() ? toPlainText(unknownExternal.getMessage()) : unknownExternal.getMessage().trim();
        }
    }

    /**
     * The status is rebuilt as 0, 1 or 2, and contactsOnly is ignored when the setting is
     * disabled.
     */
    SyncState toModel(){
        SyncState syncState = new SyncState();
        if(enabled) {
            if(contactsOnly) {
                syncState.setSyncStatus(2);
            } else {
                syncState.setSyncStatus(1);
            }
        }else{
            syncState.setSyncStatus(0);
        }

        syncState.setLastSyncTime(startTime);
        syncState.setLastModified(endTime);

        Map<SyncState.SourceType, SyncState.ItemState> statuses = syncState.getStatuses();
        // The first constructor argument is true only when the internal message is non-empty.
        SyncState.ItemState internal = new SyncState.ItemState(internalMessage.isEmpty() ? false : true, internalMessage);
        statuses.put(SyncState.SourceType.INTERNAL, internal);
        SyncState.ItemState external = new SyncState.ItemState(false, externalMessage);
        // Only one external entry is written, under KNOWN_EXTERNAL or UNKNOWN_EXTERNAL, and its
        // completion flag carries externalEnabled.
        statuses.put(externalKnownOnly ? SyncState.SourceType.KNOWN_EXTERNAL : SyncState.SourceType.UNKNOWN_EXTERNAL, external);
        external.setComplete(externalEnabled);

        return syncState;
    }

    /**
     * Uses jsoup's HtmlToPlainText example formatter and trims the text it returns.
     */
    private String toPlainText(String html){
        final Document doc = org.jsoup.Jsoup.parse(html);
        final org.jsoup.examples.HtmlToPlainText formatter = new org.jsoup.examples.HtmlToPlainText();
        return formatter.getPlainText(doc).trim();
    }

    boolean getEnabled() {
        return enabled;
    }

    void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    boolean getContactsOnly() {
        return contactsOnly;
    }

    void setContactsOnly(boolean contactsOnly) {
        this.contactsOnly = contactsOnly;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
        // For example, setting start to 10:00 while end is 9:00 moves end to 11:00; an equal start
        // and end are left as they are.
        if(this.startTime > this.endTime) {
            this.endTime = this.startTime + DateUtils.HOUR_IN_MILLIS;
        }
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
        // For example, setting end to 9:00 while start is 10:00 moves start to 8:00, so start
        // stays at or before end.
        if(this.endTime < this.startTime) {
            this.startTime = this.endTime - DateUtils.HOUR_IN_MILLIS;
        }
    }

    String getInternalMessage() {
        return internalMessage;
    }

    void setInternalMessage(String internalMessage) {
        this.internalMessage = internalMessage;
    }

    boolean getExternalEnabled() {
        return externalEnabled;
    }

    void setExternalEnabled(boolean externalEnabled) {
        this.externalEnabled = externalEnabled;
    }

    boolean getExternalKnownOnly() {
        return externalKnownOnly;
    }

    void setExternalKnownOnly(boolean externalKnownOnly) {
        this.externalKnownOnly = externalKnownOnly;
    }

    String getExternalMessage() {
        return externalMessage;
    }

    void setExternalMessage(String externalMessage) {
        this.externalMessage = externalMessage;
    }
}
