/*
 * Routes work to three thread pools: general, network and emergency. executeTask submits directly,
 * choosing the pool by priority and network flag. execute, executeWithPriority, executeNetwork and
 * executeOnPool instead go through a SerialExecutor, which feeds one task at a time into the
 * general or network pool. The general and network pools both order their queued work with
 * PriorityTaskQueue.
 */
package com.eldaren.email.async;

import com.eldaren.email.task.PriorityRunnable;
import com.eldaren.email.task.Task.TaskPriority;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
  private static final int cpuCount = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 processors, the general and network pools get 5 core threads, the emergency pool gets
   * 9, and the maximum is 9.
   */
  private static final int executorCoreSize = cpuCount + 1;
  private static final int networkCoreSize = cpuCount + 1;
  private static final int emergencyCoreSize = cpuCount * 2 + 1;
  private static final int maxPoolSize = cpuCount * 2 + 1;

  /**
   * The 100 is only an initial capacity. Offers to a PriorityBlockingQueue never fail, so this
   * pool does not grow past its core size.
   */
  final static ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor(networkCoreSize, maxPoolSize,
      5L, TimeUnit.SECONDS, new PriorityTaskQueue(100), new NamedThreadFactory("JNetworkExecutor #",
      Thread.NORM_PRIORITY));
  final static ThreadPoolExecutor executor = new ThreadPoolExecutor(executorCoreSize, maxPoolSize, 5L,
      TimeUnit.SECONDS, new PriorityTaskQueue(100), new NamedThreadFactory("JExecutor #", Thread.NORM_PRIORITY));
  /**
   * This queue holds at most 40 entries. Once it is full the pool grows toward 40 threads; past
   * that, the default rejection handler throws.
   */
  final static ThreadPoolExecutor emergencyExecutor = new ThreadPoolExecutor(
      emergencyCoreSize, 40, 1L, TimeUnit.SECONDS,
      new LinkedBlockingDeque<Runnable>(40), new NamedThreadFactory("JEmergencyExecutor #",
      Thread.MAX_PRIORITY));
  final static SerialExecutor normalSerial;
  final static SerialExecutor networkSerial;
  final static SerialExecutor secondarySerial;

  static {
    // Only these two pools let idle core threads expire, after their 1 s and 5 s keep-alive; the
    // general pool keeps its core threads.
    emergencyExecutor.allowCoreThreadTimeOut(true);
    networkExecutor.allowCoreThreadTimeOut(true);
    // normalSerial and secondarySerial share the general pool but keep separate queues, so one
    // task from each can run at the same time.
    normalSerial = new SerialExecutor(executor);
    networkSerial = new SerialExecutor(networkExecutor);
    secondarySerial = new SerialExecutor(executor);
  }

  public static void execute(Runnable runnable) {
    // Passes false down the chain, so the work lands in normalSerial at LOW priority.
    executeNetwork(runnable, false);
  }

  public static void executeWithPriority(Runnable runnable, TaskPriority priority) {
    executeOnPool(runnable, false, priority);
  }

  /**
   * The flag becomes executeOnPool's network argument, so true selects networkSerial.
   */
  public static void executeNetwork(Runnable runnable, boolean parallelable) {
    executeOnPool(runnable, parallelable, TaskPriority.LOW);
  }

  public static void executeOnPool(final Runnable runnable, boolean network, TaskPriority priority) {
    if (network) {
      networkSerial.execute(runnable, priority);
    } else {
      normalSerial.execute(runnable, priority);
    }
  }

  public static void executeSerial(Runnable runnable, TaskPriority priority) {
    // Submits straight to the general pool through executeTask, bypassing any SerialExecutor.
    executePrioritized(runnable, priority, false);
  }

  public static void executePrioritized(Runnable runnable, TaskPriority priority, boolean network) {
    executeTask(new PrioritizedRunnable(priority, runnable), network);
  }

  // Emergency tasks get their own pool regardless of the network flag.
  public static void executeTask(PriorityRunnable runnable, boolean network) {
    ThreadPoolExecutor executor = runnable.getPriorityValue() == TaskPriority.EMERGENCY.getValue() ?
        emergencyExecutor : (network ? networkExecutor : TaskExecutor.executor);
    executor.execute(runnable);
  }

  // Runs queued tasks one at a time on the given executor, highest priority first.
  private static class SerialExecutor {
    final PriorityBlockingQueue<PrioritizedRunnable> tasks =
        new PriorityBlockingQueue<>(100, new Comparator() {
          @Override
          public int compare(Object lhs, Object rhs) {
            return compareByPriority((PrioritizedRunnable) lhs, (PrioritizedRunnable) rhs);
          }

          public int compareByPriority(PrioritizedRunnable lhs, PrioritizedRunnable rhs) {
            return rhs.getPriorityValue() - lhs.getPriorityValue();
          }
        });
    Runnable active;
    private final Executor executor;

    private SerialExecutor(Executor executor) {
      this.executor = executor;
    }

    public synchronized void execute(final Runnable runnable, TaskPriority priority) {
      // scheduleNext sits in a finally block, so the next queued task still starts if this one
      // throws. The wrapper also carries the priority into the pool's own queue.
      Runnable r = new PrioritizedRunnable(priority, new Runnable() {
        @Override
        public void run() {
          try {
            runnable.run();
          } finally {
            scheduleNext();
          }
        }
      });
      tasks.offer((PrioritizedRunnable) r);
      // A null active means nothing from this queue is running, so this call starts the chain;
      // otherwise the running task's finally block picks up the new entry.
      if (active == null) {
        scheduleNext();
      }
    }

    protected synchronized void scheduleNext() {
      // An empty queue sets active back to null, which lets the next execute restart the chain.
      if ((active = tasks.poll()) != null) {
        executor.execute(active);
      }
    }
  }

  private static class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger counter = new AtomicInteger(1);
    private final String namePrefix;
    private final int priority;

    private NamedThreadFactory(String namePrefix, int priority) {
      this.namePrefix = namePrefix;
      this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
      // Names count up from 1 per factory, for example "JExecutor #1", then "JExecutor #2".
      Thread thread = new Thread(r, namePrefix + counter.getAndIncrement());
      thread.setPriority(priority);
      return thread;
    }
  }
}
