/*
 * Collects what one tasks sync response reports: added and changed tasks, plus server ids to
 * delete or fetch, each in arrival order. The adders are package-private, so only code in this
 * package fills it. The getters return the live lists, so callers see and can modify the stored
 * data directly.
 */
package com.eldaren.email.exchange.eas.itemsync.tasks;

import com.eldaren.email.api.model.tasks.Task;
import com.eldaren.email.exchange.eas.itemsync.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class TasksSyncResult extends SyncResult {
    private final List<Task> changedTasks = new ArrayList<Task>();
    private final List<Task> addedTasks = new ArrayList<Task>();
    private List<String> deletedIds = new ArrayList<String>();
    private List<String> fetchIds = new ArrayList<String>();

    void addDeletedId(String serverId) {
        deletedIds.add(serverId);
    }

    void addFetchId(String serverId) {
        fetchIds.add(serverId);
    }

    void addChangedTask(Task task) {
        changedTasks.add(task);
    }

    void addAddedTask(Task task) {
        addedTasks.add(task);
    }

    public List<Task> getChangedTasks() {
        return changedTasks;
    }

    public List<Task> getAddedTasks() {
        return addedTasks;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public List<String> getFetchIds() {
        return fetchIds;
    }
}
