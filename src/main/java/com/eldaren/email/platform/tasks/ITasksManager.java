/*
 * Account-keyed contract for handing out an ITasksHelper and starting or stopping sync.
 */
package com.eldaren.email.platform.tasks;

public interface ITasksManager {
    ITasksHelper getHelper(String accountId);

    void startSync(String accountId);

    void stopSync(String accountId);
}
