/*
 * Runs Runnables at wall-clock times through AlarmManager, one-shot or repeating at a fixed
 * period. Entries wait in a queue ordered by trigger time, and a single alarm, replaced every
 * time, is kept set for the queue head; schedule resets it only when the new entry becomes the
 * head. When the alarm fires, the receiver takes every entry already due from the queue, runs each
 * under a wake lock, puts repeating ones back with their next time and sets the alarm for the next
 * head. init must be called before getInstance or any alarm delivery, and cancel and the receiver
 * take queue entries under the shared lock.
 */
package com.eldaren.email.worker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.environment.IRunnableAlarm;
import com.eldaren.email.platform.service.Scheduler;
import com.eldaren.email.platform.service.schedule.Cancellable;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RunnableAlarm implements Scheduler, IRunnableAlarm {
    /**
     * Delays up to 30 seconds count as short for choosing the alarm type.
     */
    public static final long ALARM_WINDOW = TimeUnit.SECONDS.toMillis(30L);
    private static final String TAG = RunnableAlarm.class.getSimpleName();
    private static RunnableAlarm instance;
    private Context context;
    private AlarmManager alarmManager;
    private final Object lock = new Object();
    /**
     * Earliest trigger time first; for times 1000 and 1500 the difference is -500, so 1000 comes
     * first, and equal times compare as 0.
     */
    private Queue<ScheduledRunnable> queue = new PriorityBlockingQueue<ScheduledRunnable>(16, new Comparator<ScheduledRunnable>() {
        @Override
        public int compare(ScheduledRunnable first, ScheduledRunnable second) {
            long diff = first.triggerTime - second.triggerTime;
            return diff < 0L ? -1 : diff == 0L ? 0 : 1;
        }
    }) {
        @Override
        public String toString() {
            // Lists hash codes in the queue's iteration order, which is not trigger order, for
            // debug logs.
            StringBuilder builder = new StringBuilder();
            for (ScheduledRunnable runnable : this) {
                builder.append(runnable.hashCode()).append(",");
            }
            if (builder.length() == 0) {
                return "PriorityQueue:[empty]";
            } else {
                builder.deleteCharAt(builder.length() - 1);
                builder.insert(0, "PriorityQueue (not sorted): size:" + size() + ", [");
                return builder.append("]").toString();
            }
        }
    };

    private RunnableAlarm(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new RunnableAlarm(context);
        }
    }

    public static synchronized RunnableAlarm getInstance() {
        if (instance == null) {
            // getInstance throws until init has been called, so the broadcast receiver fails too
            // if an alarm arrives before init.
            throw new IllegalStateException("Call init() firstly.");
        }
        return instance;
    }

    /**
     * The result is passed directly to AlarmManager.set as the alarm type; in AlarmManager's
     * constants 1 is RTC and 0 is RTC_WAKEUP.
     */
    public static int isShortDelay(long delay) {
        return (delay <= ALARM_WINDOW) ? 1 : 0;
    }

    @Override
    public Cancellable postDelayed(Runnable runnable, long delay) {
        // Negative delays are clamped to zero and the period is 0, which makes the entry one-shot.
        if (delay < 0) {
            delay = 0;
        }
        return schedule(runnable, delay, 0L);
    }

    @Override
    public Cancellable schedule(Runnable runnable, long delay, long period) {
        // A negative period is rejected; 0 means run once, any positive value repeats.
        if (period < 0L) {
            throw new IllegalArgumentException();
        }
        if (delay < 0) {
            delay = 0;
        }
        long triggerTime = System.currentTimeMillis() + delay;
        ScheduledRunnable sr = new ScheduledRunnable(runnable, triggerTime, period);
        queue.add(sr);
        if (Logger2.DEBUG) {
            Logger2.log(TAG, "(%s) Runnable [%s]:(%s) is added", System.currentTimeMillis(), sr.hashCode(), period);
        }
        // The alarm is reset only when the new entry is the head; an entry later than the head is
        // reached when the earlier alarm fires.
        if (sr.equals(queue.peek())) {
            scheduleNext();
        }
        return sr;
    }

    /**
     * IRunnableAlarm form of postDelayed, for Configurations.
     */
    @Override
    public IScheduledRunnable schedule(Runnable runnable, long responseTime) {
        // The cast holds because schedule always returns a ScheduledRunnable.
        return (ScheduledRunnable) postDelayed(runnable, responseTime);
    }

    @Override
    public IScheduledRunnable scheduleRepeating(Runnable runnable, long initialDelay, long period) {
        return (ScheduledRunnable) schedule(runnable, initialDelay, period);
    }

    private void scheduleNext() {
        ScheduledRunnable sr = queue.peek();
        if (sr != null) {
            if (Logger2.DEBUG) {
                Logger2.log(TAG, queue.toString());
                Logger2.log(TAG, "(%s) Set alarm for runnable [%s] : (%s).", System.currentTimeMillis(), sr.hashCode(), sr.triggerTime);
            }
            // Every call builds the same intent with request code 0, so FLAG_UPDATE_CURRENT reuses
            // one PendingIntent and set replaces any earlier alarm: only the current head is ever
            // armed.
            Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
            intent.putExtra("target_time", sr.triggerTime);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The delay is measured from now, so a head that is already due counts as short.
            int alarmType = isShortDelay(sr.triggerTime - System.currentTimeMillis());
            alarmManager.set(alarmType, sr.triggerTime, pendingIntent);
        }
    }

    public static class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RunnableAlarm alarm = RunnableAlarm.getInstance();
            ScheduledRunnable sr = alarm.queue.peek();
            // Keeps taking entries while the head is due; cancel can remove the head between peek
            // and poll, so the head is checked again under the lock and the loop goes on with the
            // new one if it changed.
            while (sr != null && sr.triggerTime <= System.currentTimeMillis()) {
                synchronized (alarm.lock) {
                    ScheduledRunnable tempSr = alarm.queue.peek();
                    if (tempSr != sr) {
                        sr = tempSr;
                        continue;
                    }
                    sr = alarm.queue.poll();
                }

                if (Logger2.DEBUG) {
                    Logger2.log(TAG, "(%s) Runnable [%s] is alarmed.", System.currentTimeMillis(), sr.hashCode());
                }
                if (sr.period > 0L) {
                    long nextTriggerTime;
                    // Steps forward whole periods until the time is in the future, skipping missed
                    // runs. With triggerTime 1000, period 300 and now 1700 it tries 1300 and 1600
                    // and stops at 1900.
                    for (nextTriggerTime = sr.triggerTime + sr.period; nextTriggerTime <= System.currentTimeMillis(); nextTriggerTime += sr.period) {
                        //empty
                    }
                    boolean runPeriodicOnly = true;
                    ScheduledRunnable top = alarm.queue.peek();
                    // When another entry is due at or before this entry's next time, the alarm
                    // must be reset for that entry before this one runs.
                    if (top != null && top.triggerTime <= nextTriggerTime) {
                        runPeriodicOnly = false;
                    }
                    if (runPeriodicOnly) {
                        // The finally puts the entry back and re-arms the alarm even when the task
                        // throws, so a failing repeating task keeps its schedule.
                        try {
                            sr.runTask();
                        } finally {
                            sr.triggerTime = nextTriggerTime;

                            // A task cancelled while it ran, including from inside its own run, is
                            // not put back.
                            if (!sr.isCancelled()) {
                                alarm.queue.add(sr);
                                if (Logger2.DEBUG) {
                                    Logger2.log(TAG, "(%s) Repeat runnable [%s] is added again", System.currentTimeMillis(), sr.hashCode());
                                }
                            }

                            alarm.scheduleNext();
                        }
                    } else {
                        // The alarm is set for the remaining head first, so it stays armed even if
                        // the task throws.
                        alarm.scheduleNext();
                        sr.runTask();
                        sr.triggerTime = nextTriggerTime;

                        if (!sr.isCancelled()) {
                            alarm.queue.add(sr);
                            if (Logger2.DEBUG) {
                                Logger2.log(TAG, "(%s) Repeat runnable [%s] is added again", System.currentTimeMillis(), sr.hashCode());
                            }
                        }
                    }
                } else {
                    // One-shot entries are already off the queue, so the alarm is set for the next
                    // head before the task runs.
                    alarm.scheduleNext();
                    sr.runTask();
                }
                sr = alarm.queue.peek();
            }
            // Re-arms for the first entry that is not yet due when the loop ends.
            if (sr != null) {
                alarm.scheduleNext();
            }
        }
    }

    private static class ScheduledRunnable implements Cancellable, IScheduledRunnable {
        private final Runnable runnable;
        private long triggerTime;
        private long period;
        private boolean cancelled;

        private ScheduledRunnable(Runnable runnable, long triggerTime, long period) {
            this.runnable = runnable;
            this.triggerTime = triggerTime;
            this.period = period;
        }

        /**
         * Holds the wake lock only while the task runs; failures are logged and thrown again, and
         * the lock is released in finally in both cases.
         */
        private void runTask() {
            if (Logger2.DEBUG) {
                Logger2.log(TAG, "(%s) Runnable [%s] is running.", System.currentTimeMillis(), hashCode());
            }
            try {
                WakeLockManager.acquire();
                runnable.run();
                if (Logger2.DEBUG) {
                    Logger2.log(TAG, "(%s) Runnable [%s] is finished.", System.currentTimeMillis(), hashCode());
                }
            } catch (Throwable t) {
                if (Logger2.DEBUG) {
                    Logger2.log(TAG, "(%s) Runnable [%s] is failed, %s", System.currentTimeMillis(), hashCode(), t.getMessage());
                }
                throw t;
            } finally {
                WakeLockManager.release();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before removal so the receiver does not put a repeating entry back
            // if it is running at this moment.
            cancelled = true;
            synchronized (RunnableAlarm.getInstance().lock) {
                RunnableAlarm.getInstance().queue.remove(this);
            }
            if (Logger2.DEBUG) {
                Logger2.log(TAG, "(%s) Runnable [%s] is cancelled.", System.currentTimeMillis(), hashCode());
            }
        }

        boolean isCancelled() {
            return this.cancelled;
        }
    }
}
