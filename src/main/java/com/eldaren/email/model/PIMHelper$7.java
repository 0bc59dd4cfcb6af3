/*
 * Runnable that clears tasks for its text field through the task manager.
 */
package com.eldaren.email.model;

import com.eldaren.email.platform.tasks.TasksUtility;

final class PIMHelper$7 implements Runnable {
    String text;

    @Override
    public void run() {
        TasksUtility.getInstance().getManager().clearTasks(text);
    }
}
