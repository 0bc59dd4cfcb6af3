/*
 * No-op ITasksManager that ignores the account id. It builds a new DummyTasksHelper on every
 * getHelper call, and starting or stopping sync does nothing.
 */
package com.eldaren.email.platform.tasks.impl;

import com.eldaren.email.platform.tasks.ITasksHelper;
import com.eldaren.email.platform.tasks.ITasksManager;

public class DummyTasksManager implements ITasksManager {
    @Override
    public ITasksHelper getHelper(String accountId) {
        return new DummyTasksHelper();
    }

    @Override
    public void startSync(String accountId) {

    }

    @Override
    public void stopSync(String accountId) {

    }
}
