/*
 * Holds message deletions back for a short grace period so they can still be cancelled.
 * schedulePendingDelete stores the messages under a request id and starts a one-shot timer.
 * cancelPendingDelete drops the entry so the timer later finds nothing, and executePendingDelete
 * passes the messages to the callback at once. The three methods and the timer task all lock this
 * instance.
 */
package com.eldaren.email.service;

import android.annotation.SuppressLint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class PendingDelete {
    interface IMessageDeleteCallback {
        /**
         * Receives the scheduled collection itself; when fired by the timer it runs on the timer
         * thread while this instance is locked.
         */
        void onMessagesDeleted(int requestId, Collection messages);
    }

    static class PendingDeleteMessages {
        private int requestId;
        private Collection messages;

        PendingDeleteMessages(int requestId, Collection messages) {
            this.requestId = requestId;
            this.messages = messages;
        }

        int getRequestId() {
            return this.requestId;
        }

        Collection getMessages() {
            return this.messages;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PendingDeleteMessages) {
                return ((PendingDeleteMessages) o).getRequestId() == this.requestId;
            }
            return super.equals(o);
        }
    }

    @SuppressLint({"UseSparseArrays"})
    private Map pendingDeletes = new HashMap();

    synchronized void cancelPendingDelete(int requestId) {
        this.pendingDeletes.remove(Integer.valueOf(requestId));
    }

    synchronized void executePendingDelete(int requestId, IMessageDeleteCallback cb) {
        // Ids not in the map, such as cancelled or already executed ones, are ignored.
        if (this.pendingDeletes.containsKey(requestId)) {
            PendingDeleteMessages pending = (PendingDeleteMessages) this.pendingDeletes.get(Integer.valueOf(requestId));
            cb.onMessagesDeleted(requestId, pending.getMessages());
            // Removed only after the callback returns, so if the callback throws the entry stays.
            this.pendingDeletes.remove(Integer.valueOf(requestId));
        }
    }

    synchronized void schedulePendingDelete(final int requestId, Collection messages, final IMessageDeleteCallback cb) {
        // Reusing a request id replaces the entry; the earlier timer then leaves the newer
        // messages to their own timer.
        final PendingDeleteMessages pending = new PendingDeleteMessages(requestId, messages);
        this.pendingDeletes.put(requestId, pending);
        // The delete is carried out after a 5 second grace period unless cancelled first.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PendingDelete.this) {
                    if (pendingDeletes.get(requestId) == pending) {
                        PendingDelete.this.executePendingDelete(requestId, cb);
                    }
                }
                // Stops this task's own Timer thread; each schedule call creates a new Timer.
                timer.cancel();
            }
        }, 5000L);
    }
}
