/*
 * Work queue for the thread pools. Entries that implement PriorityRunnable come out highest value
 * first, and any pair involving another kind of Runnable compares as equal.
 */
package com.eldaren.email.async;

import com.eldaren.email.task.PriorityRunnable;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

class PriorityTaskQueue extends PriorityBlockingQueue<Runnable> {
  private static Comparator<Runnable> comparator =
      new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
          return compareRunnables(lhs, rhs);
        }

        public int compareRunnables(Runnable lhs, Runnable rhs) {
          if (lhs instanceof PriorityRunnable && rhs instanceof PriorityRunnable) {
            // Subtracting lhs from rhs puts higher values first: with rhs 3 and lhs 1 the result
            // is 2, so lhs sorts after rhs.
            return (((PriorityRunnable) rhs).getPriorityValue()) - (((PriorityRunnable) lhs).getPriorityValue());
          } else {
            return 0;
          }
        }
      };

  public PriorityTaskQueue(int initialCapacity) {
    super(initialCapacity, comparator);
  }
}
