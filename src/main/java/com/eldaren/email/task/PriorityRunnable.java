/*
 * A Runnable that also exposes an integer priority value.
 */
package com.eldaren.email.task;

public interface PriorityRunnable extends Runnable {
    int getPriorityValue();
}
