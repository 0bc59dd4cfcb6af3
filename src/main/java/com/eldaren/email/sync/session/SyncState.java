/*
 * Records a sync status code, the last sync and last-modified times, and one ItemState per
 * SourceType. The status and both times read 0 until set. putStatus replaces any earlier entry for
 * the same source, and getStatuses returns the live map rather than a copy.
 */
package com.eldaren.email.sync.session;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class SyncState {
    private int syncStatus = 0;
    private long lastSyncTime;
    private long lastModified;
    private Map<SourceType, ItemState> statuses = new HashMap<>();

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int status) {
        syncStatus = status;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void putStatus(final SourceType key, ItemState statusValue) {
        statuses.put(key, statusValue);
    }

    public Map<SourceType, ItemState> getStatuses() {
        return statuses;
    }

    /**
     * Outcome for one source: a completion flag, a message and a cancellation flag. A new instance
     * from either constructor is not cancelled.
     */
    public static class ItemState {
        private boolean complete;
        private String message = "";
        private boolean cancelled;

        public ItemState() {
        }

        /**
         * Preconditions.checkNotNull throws NullPointerException for a null message. The
         * no-argument constructor instead leaves the message empty and complete false.
         */
        public ItemState(final boolean complete, final String message) {
            this.complete = complete;
            this.message = Preconditions.checkNotNull(message);
            this.cancelled = false;
        }

        public boolean isComplete() {
            return this.complete;
        }

        public void setComplete(final boolean complete) {
            this.complete = complete;
        }

        public String getMessage() {
            return this.message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    public enum SourceType {
        INTERNAL,
        KNOWN_EXTERNAL,
        UNKNOWN_EXTERNAL
    }
}
