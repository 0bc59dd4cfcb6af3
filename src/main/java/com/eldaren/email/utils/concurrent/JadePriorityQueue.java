/*
 * Unbounded priority queue used as the work queue of the general and network pools, ordering
 * waiting tasks by their IPriorityRunnable priority.
 */
package com.eldaren.email.utils.concurrent;

import com.eldaren.email.api.job.IPriorityRunnable;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

class JadePriorityQueue extends PriorityBlockingQueue<Runnable> {

    // Higher priority values come first; other runnables compare as equal.
    private static Comparator<Runnable> priorityComparator = new Comparator<Runnable>() {

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            int priority = 0;
            if (lhs instanceof IPriorityRunnable && rhs instanceof IPriorityRunnable) {
                IPriorityRunnable r0 = (IPriorityRunnable) lhs;
                IPriorityRunnable r1 = (IPriorityRunnable) rhs;
                // r1 minus r0 puts higher values first: lhs 1 and rhs 3 give 2, so lhs sorts after
                // rhs.
                priority = r1.getPriority() - r0.getPriority();
            }
            return priority;
        }
    };

    public JadePriorityQueue(int initialCapacity) {
        super(initialCapacity, priorityComparator);
    }
}
