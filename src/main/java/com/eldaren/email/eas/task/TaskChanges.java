/*
 * Holds what one task sync response reports: new and changed task records, server ids from Delete
 * elements and server ids from SoftDelete elements, each list in the order the parser added them.
 * The parser in this package fills it through the package-private add methods and attaches the
 * response, and the getters return the live lists rather than copies.
 */
package com.eldaren.email.eas.task;

import com.eldaren.email.eas.sync.EasResult;
import com.eldaren.email.send.dto.AccountConfig;

import java.util.ArrayList;
import java.util.List;

public class TaskChanges extends EasResult {
    private final List<AccountConfig> changedTasks = new ArrayList<>();
    private final List<AccountConfig> addedTasks = new ArrayList<>();
    private List<String> deletedIds = new ArrayList<>();
    private List<String> removedIds = new ArrayList<>();
    
    void addDeletedId(String id) {
        deletedIds.add(id);
    }
    
    // Server ids reported by a SoftDelete element.
    void addRemovedId(String id) {
        removedIds.add(id);
    }
    
    void addChangedTask(AccountConfig task) {
        changedTasks.add(task);
    }

    void addAddedTask(AccountConfig task) {
        addedTasks.add(task);
    }
    
    public List<AccountConfig> getChangedTasks() {
        return changedTasks;
    }

    public List<AccountConfig> getAddedTasks() {
        return addedTasks;
    }
    
    public List<String> getDeletedIds() {
        return deletedIds;
    }
    
    public List<String> getRemovedIds() {
        return removedIds;
    }
    
}
