/*
 * Keeps pending notifications by int id and hands each one to its ExpiryCallback 5000 ms after
 * schedule, unless cancel removed it or a newer schedule replaced it. Every method and every timer
 * task locks this instance, so the pending map is only read or changed under that lock.
 */
package com.eldaren.email.notification;

import android.annotation.SuppressLint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 负责缓存通知,并在固定时间之后触发.
 * 触发前可以通过cancel取消.
 */
class DelayedNotifier {

    private static class PendingNotification {
        private int id;
        private Collection<Long> ids;

        PendingNotification(int id, Collection<Long> ids) {
            this.id = id;
            this.ids = ids;
        }

        int getId() {
            return id;
        }

        Collection<Long> getIds() {
            return ids;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PendingNotification) {
                return ((PendingNotification) o).getId() == id;
            } else {
                return super.equals(o);
            }

        }
    }

    interface ExpiryCallback {
        void onExpired(int id, Collection<Long> ids);
    }

    @SuppressLint("UseSparseArrays")
    private Map<Integer, PendingNotification> pending = new HashMap<Integer, PendingNotification>();

    synchronized void cancel(int id) {
        pending.remove(id);
    }

    /**
     * Ids that are absent, because they were cancelled or already fired, are ignored. The callback
     * runs under the lock and before the entry is removed, so schedule and cancel calls wait until
     * it returns.
     */
    synchronized void fire(int id, ExpiryCallback callback) {
        if (pending.containsKey(id)) {
            callback.onExpired(id, pending.get(id).getIds());
            pending.remove(id);
        }
    }

    /**
     * Scheduling an id that is still pending replaces its ids; only the newest timer fires them.
     * For example, id 7 scheduled at 0 s and again at 3 s fires at 8 s with the newer ids; the
     * timer at 5 s leaves them.
     */
    synchronized void schedule(final int id, Collection<Long> ids, final ExpiryCallback callback) {
        final PendingNotification pendingNotification = new PendingNotification(id, ids);
        pending.put(id, pendingNotification);

        // Each call starts its own Timer; cancelling it once the task has run ends that timer's
        // background thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DelayedNotifier.this) {
                    // This is an identity check: after cancel, or after a later schedule for this
                    // id, the stale task does nothing.
                    if (pending.get(id) == pendingNotification) {
                        fire(id, callback);
                    }
                }
                timer.cancel();
            }
        }, 5000);
    }
}
