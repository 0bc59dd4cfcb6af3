/*
 * Keeps three static thread pools and three serial queues and routes runnables to them by priority
 * and a network flag. The general and network pools order waiting work with JadePriorityQueue,
 * while emergency work goes to its own bounded pool with max-priority threads. The execute
 * overloads and executeForBackground go through a SerialExecutor, which runs one task at a time
 * per queue. executeWithPriority and executeSerial submit straight to a pool, wrapped in
 * PriorityRunnable. executeWithCallback pairs background work with a main-thread callback through
 * a JAsyncTask.
 */
package com.eldaren.email.utils.concurrent;

import com.eldaren.email.api.job.IPriorityRunnable;
import com.eldaren.email.api.job.Job;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JadeExecutor {

    /**
     * With 4 processors, the general and network pools keep 5 core threads, the emergency pool
     * keeps 9, and the general and network pools are created with a maximum of 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int executorCorePoolSize = CPU_COUNT + 1;
    private static final int networkCorePoolSize = CPU_COUNT + 1;
    private static final int emergencyCorePoolSize = CPU_COUNT * 2 + 1;
    private static final int maxPoolSize = CPU_COUNT * 2 + 1;

    static final ThreadPoolExecutor networkExecutor;
    static final ThreadPoolExecutor executor;
    static final ThreadPoolExecutor emergencyExecutor;
    static final SerialExecutor serialExecutor;
    static final SerialExecutor serialNetworkExecutor;
    static final SerialExecutor serialBackgroundExecutor;

    static {
        networkExecutor = new ThreadPoolExecutor(networkCorePoolSize, maxPoolSize, 5, TimeUnit.SECONDS, new JadePriorityQueue(100),
                new CountThreadFactory("JNetworkExecutor #", Thread.NORM_PRIORITY));

        executor = new ThreadPoolExecutor(executorCorePoolSize, maxPoolSize, 5, TimeUnit.SECONDS, new JadePriorityQueue(100),
                new CountThreadFactory("JExecutor #", Thread.NORM_PRIORITY));
        // The emergency queue holds at most 40 waiting tasks and the pool at most 40 threads. Once
        // both are full, ThreadPoolExecutor's default policy rejects new work with
        // RejectedExecutionException.
        emergencyExecutor = new ThreadPoolExecutor(emergencyCorePoolSize, 40, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(40),
                new CountThreadFactory("JEmergencyExecutor #", Thread.MAX_PRIORITY));

        serialExecutor = new SerialExecutor(executor);
        serialNetworkExecutor = new SerialExecutor(networkExecutor);
        // serialExecutor and serialBackgroundExecutor share the general pool but keep separate
        // queues, so each can have one task running there at the same time.
        serialBackgroundExecutor = new SerialExecutor(executor);

        // Idle core threads of the emergency and network pools end after their keep-alive of 1 and
        // 5 seconds; the general pool keeps its core threads.
        emergencyExecutor.allowCoreThreadTimeOut(true);
        networkExecutor.allowCoreThreadTimeOut(true);
    }

    static class CountThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        CountThreadFactory(String namePrefix, int priority) {
            this.namePrefix = namePrefix;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + count.getAndIncrement());
            t.setPriority(priority);
            return t;
        }
    }
    
    public static void execute(Runnable runnable) {
        execute(runnable, false);
    }
    
    public static void execute(Runnable runnable, Job.Priority priority) {
        execute(runnable, false, priority);
    }

    public static void executeForBackground(Runnable runnable){
        serialBackgroundExecutor.execute(runnable);
    }

    public static void execute(Runnable runnable, boolean networkAction) {
        // Defaults are the non-network serial queue and LOW priority.
        execute(runnable, networkAction, Job.Priority.LOW);
    }
    
    public static void execute(Runnable runnable, boolean networkAction, Job.Priority priority) {
        if (networkAction) {
            serialNetworkExecutor.execute(runnable, priority);
        } else {
            serialExecutor.execute(runnable, priority);
        }
    }
    
    
    /**
     * Submits straight to the general pool through executeWithPriority, not through a
     * SerialExecutor.
     */
    public static void executeSerial(Runnable runnable, Job.Priority priority) {
        executeWithPriority(runnable, priority, false);
    }
    
    public static void executeWithPriority(Runnable runnable, Job.Priority priority, boolean useNetworkExector) {        
        executeRunnable(new PriorityRunnable(priority, runnable), useNetworkExector);
    }

    // Emergency tasks bypass the regular pools.
    public static void executeRunnable(IPriorityRunnable runnable, boolean useNetworkExector) {
        // EMERGENCY wins over the network flag: such a task goes to the emergency pool even when
        // useNetworkExector is true.
        Executor executor = runnable.getPriority() == Job.Priority.EMERGENCY.getValue()
            ? emergencyExecutor
            : useNetworkExector ? networkExecutor : JadeExecutor.executor;
        executor.execute(runnable);
    }
    
    
    public static void executeWithCallback(Runnable runBackground, Runnable runUI, Job.Priority priority) {
        executeWithCallbacks(false, runBackground, runUI, priority);
    }
    
    private static void executeWithCallbacks(boolean network, final Runnable runBackground, final Runnable runUI, Job.Priority priority) {
        // runUI runs on the main thread only when the job finishes with SUCCESS, because
        // dispatchResult calls onPostExecute only then; no params are passed.
        new JAsyncTask<Void, Void, Void>(priority) {

            @Override
            protected Void doInBackground(Void... params) {
                runBackground.run();
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                if (runUI != null) runUI.run();
            }            
        }.executeOnExecutor(network);
    } 
    
    // Runs queued tasks one at a time on the wrapped executor.
    static class SerialExecutor {
        
        // Higher priority values are polled first.
        final PriorityBlockingQueue<PriorityRunnable> queue
                = new PriorityBlockingQueue<PriorityRunnable>(100, new Comparator<PriorityRunnable>() {        
                    @Override
                    public int compare(PriorityRunnable lhs, PriorityRunnable rhs) {
                        // Equal priorities compare as 0, so PriorityBlockingQueue gives no
                        // first-in-first-out order among them.
                        return lhs.getPriority() == rhs.getPriority()
                                ? 0
                                        : (lhs.getPriority() < rhs.getPriority() ? 1 : -1);
                    }
                });
        private final Executor executor;
        Runnable active;

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }
        
        /**
         * Without a priority, tasks queue as LOW.
         */
        public synchronized void execute(final Runnable runnable) {
            execute(runnable, Job.Priority.LOW);
        }

        public synchronized void execute(final Runnable runnable, Job.Priority priority) {
            PriorityRunnable r = new PriorityRunnable(priority, new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        // scheduleNext runs in finally, so the queue keeps draining even when a
                        // task throws.
                        scheduleNext();
                    }
                }
            });
            queue.offer(r);
            // active is null only when nothing is dispatched; otherwise the running task's finally
            // block starts the next one.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // An empty queue sets active to null, which lets the next execute call start dispatch
            // again. The polled PriorityRunnable keeps its priority for ordering in the pool's
            // JadePriorityQueue.
            if ((active = queue.poll()) != null) {
                executor.execute(active);
            }
        }
    }
}
