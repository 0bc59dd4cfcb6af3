package com.eldaren.email.notification;

import android.annotation.SuppressLint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds at most one delayed delete per account id. All access goes through this object's lock
 * because the timer thread also reads and removes entries.
 */
class PendingDelete {
    @SuppressLint("UseSparseArrays")
    private Map<Integer, PendingDeleteMessages> pendingDeletes = new HashMap<>();

    synchronized void cancelPendingDelete(int accountId) {
        pendingDeletes.remove(accountId);
    }

    synchronized void confirmPendingDelete(int accountId, IMessageDeleteCallback callback) {
        if (pendingDeletes.containsKey(accountId)) {
            callback.onMessagesDeleted(accountId, pendingDeletes.get(accountId).getMessageIds());
            pendingDeletes.remove(accountId);
        }
    }

    /**
     * A new schedule for the same account replaces the message ids stored earlier for that
     * account.
     */
    synchronized void schedulePendingDelete(final int accountId, Collection<Long> messageIds,
                                      final IMessageDeleteCallback callback) {
        final PendingDeleteMessages pendingDelete = new PendingDeleteMessages(accountId, messageIds);
        pendingDeletes.put(accountId, pendingDelete);

        final Timer cancelTimer = new Timer();
        TimerTask executeTimer = new TimerTask() {
            @Override
            public void run() {
                synchronized (PendingDelete.this) {
                    if (pendingDeletes.get(accountId) == pendingDelete) {
                        confirmPendingDelete(accountId, callback);
                    }
                }
                cancelTimer.cancel();
            }
        };
        // After 5000 ms the delete is confirmed on the Timer's own thread, so the callback does
        // not run on the UI thread. A cancel before then removes the entry, and confirmation
        // becomes a no-op.
        cancelTimer.schedule(executeTimer, 5000);
    }

    interface IMessageDeleteCallback {
        void onMessagesDeleted(int accountId, Collection<Long> messageIds);
    }

    static class PendingDeleteMessages {
        private int accountId;
        private Collection<Long> messageIds;

        PendingDeleteMessages(int accountId, Collection<Long> messageIds) {
            this.accountId = accountId;
            this.messageIds = messageIds;
        }

        int getAccountId() {
            return accountId;
        }

        Collection<Long> getMessageIds() {
            return messageIds;
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal when their account ids match; message ids are ignored.
            if (o instanceof PendingDeleteMessages) {
                return ((PendingDeleteMessages) o).getAccountId() == this.accountId;
            }

            return super.equals(o);
        }
    }
}
