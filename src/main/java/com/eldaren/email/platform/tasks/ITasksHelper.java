/*
 * Contract for a helper exposing a TasksLocalChange, an emptiness check and a commit step.
 */
package com.eldaren.email.platform.tasks;

import com.eldaren.email.api.model.tasks.TasksLocalChange;

public interface ITasksHelper {

    boolean isEmpty();

    void commit();

    TasksLocalChange getLocalChange();

}
