/*
 * Package-private no-op ITasksHelper: isEmpty always reports false, commit does nothing, and
 * getLocalChange always returns null.
 */
package com.eldaren.email.platform.tasks.impl;

import com.eldaren.email.api.model.tasks.TasksLocalChange;
import com.eldaren.email.platform.tasks.ITasksHelper;

class DummyTasksHelper implements ITasksHelper {
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void commit() {

    }

    @Override
    public TasksLocalChange getLocalChange() {
        return null;
    }
}
