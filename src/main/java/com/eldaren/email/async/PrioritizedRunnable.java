/*
 * Pairs a Runnable with a TaskPriority so the priority queues in this package can order it: run
 * delegates to the wrapped runnable, and getPriorityValue reports the priority's numeric value.
 */
package com.eldaren.email.async;

import com.eldaren.email.task.PriorityRunnable;
import com.eldaren.email.task.Task;

class PrioritizedRunnable implements PriorityRunnable, Runnable {
  private Task.TaskPriority priority;
  private Runnable runnable;

  public PrioritizedRunnable(Task.TaskPriority priority, Runnable runnable) {
    this.priority = priority;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    runnable.run();
  }

  @Override
  public int getPriorityValue() {
    return priority.getValue();
  }
}
