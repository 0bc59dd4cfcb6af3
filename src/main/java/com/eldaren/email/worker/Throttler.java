/*
 * Limits how often each Throttler runs work. A call either runs the task at once on a shared
 * executor, schedules it to run after delayMillis, or drops it while a delayed run is still
 * pending. lastRunTime records when the latest accepted run starts, which is now or now plus the
 * delay. Every instance shares one lock and one single-threaded executor, so throttled tasks from
 * all throttlers run one at a time.
 */
package com.eldaren.email.worker;

import com.eldaren.email.log.Logger2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Throttler {
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ThrottleExecutor");
        }
    });
    private static final Lock throttleLock = new ReentrantLock();
    /**
     * Non-null only while a delayed run is scheduled and has not started; read and written under
     * throttleLock.
     */
    private Runnable pendingTask;
    private final String name;
    private long lastRunTime;
    private final long delayMillis;
    private final boolean immediateAllowed;

    public Throttler(String name, long delayMillis, boolean immediateAllowed){
        this.name = name;
        this.delayMillis = delayMillis;
        this.immediateAllowed = immediateAllowed;
    }

    public void throttle(final Runnable task){
        throttleLock.lock();
        try {
            final long now = System.currentTimeMillis();
            // While a run is pending, later calls are dropped along with their task argument, so
            // only the first call's task runs when the delay ends.
            if(pendingTask == null){
                final boolean shouldRunNow = shouldRunNow(now);
                // Example: delayMillis 500 and now 1000 with a delayed run gives lastRunTime 1500,
                // the time the scheduled run starts.
                lastRunTime = shouldRunNow ? now : now + delayMillis;

                if(shouldRunNow){
                    if(Logger2.DEBUG_THROTTLE) {
                        Logger2.debug("Throttle", "%s -> Update Now", describe(now));
                    }
                    executor.execute(task);
                }else {
                    if(Logger2.DEBUG_THROTTLE) {
                        Logger2.debug("Throttle", "%s -> Delay", describe(now));
                    }
                    pendingTask = new Runnable() {
                        @Override
                        public void run() {
                            throttleLock.lock();
                            try {
                                // Cleared under the lock before task.run(), so a call arriving
                                // during the run schedules a new delayed run instead of being
                                // dropped.
                                pendingTask = null;
                            } finally {
                                throttleLock.unlock();
                            }

                            task.run();
                        }
                    };
                    executor.schedule(pendingTask, delayMillis, TimeUnit.MILLISECONDS);
                }
            }else{
                if(Logger2.DEBUG_THROTTLE) {
                    Logger2.debug("Throttle", "%s: Throttled", describe(now));
                }
            }
        } finally{
            throttleLock.unlock();
        }
    }

    private boolean shouldRunNow(final long now) {
        // Runs at once only when immediateAllowed is false and more than delayMillis has passed
        // since lastRunTime. Example: last 1000, delay 500, now 1600 gives 600 > 500, so it runs
        // now; when immediateAllowed is true every accepted call is delayed.
        return !immediateAllowed && (now - lastRunTime) > delayMillis;
    }

    private String describe(long currentTimeMillis) {
        return String.format("%s now-last:%d, delay:%d", name, currentTimeMillis - lastRunTime, delayMillis);
    }
}
