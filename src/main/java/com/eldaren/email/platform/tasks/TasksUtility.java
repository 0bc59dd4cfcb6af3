/*
 * Process-wide holder for the ITasksManager. The first getInstance call builds it around a new
 * DummyTasksManager, and every later call returns that same object.
 */
package com.eldaren.email.platform.tasks;

import com.eldaren.email.platform.tasks.impl.DummyTasksManager;

public class TasksUtility {
    private static TasksUtility instance = null;
    private ITasksManager manager = null;

    private TasksUtility(ITasksManager manager) {
        this.manager = manager;
    }

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized TasksUtility getInstance() {
        if (instance == null) {
            instance = new TasksUtility(new DummyTasksManager());
        }
        return instance;
    }

    public ITasksManager getManager() {
        return manager;
    }

}
