/*
 * Groups tasks into added, updated and deleted lists, each created empty and returned live by its
 * getter so callers fill it in place. hasChanges becomes true as soon as any one list is
 * non-empty.
 */
package com.eldaren.email.api.model.tasks;

import java.util.ArrayList;
import java.util.List;

public class TasksLocalChange {
    private List<Task> addedTasks = new ArrayList<Task>();
    private List<Task> updatedTasks = new ArrayList<Task>();
    private List<Task> deletedTasks = new ArrayList<Task>();

    public List<Task> getAddedTasks() {
        return addedTasks;
    }

    public List<Task> getUpdatedTasks() {
        return updatedTasks;
    }

    public List<Task> getDeletedTasks() {
        return deletedTasks;
    }

    public boolean hasChanges() {
        return !addedTasks.isEmpty() || !updatedTasks.isEmpty() || !deletedTasks.isEmpty();
    }
}
