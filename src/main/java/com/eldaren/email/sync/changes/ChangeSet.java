/*
 * Collects account configurations into three lists: added, changed and deleted. The getters return
 * the live lists, so callers see later additions and can modify the lists directly. Nothing
 * prevents duplicates, or the same account appearing in more than one list.
 */
package com.eldaren.email.sync.changes;

import com.eldaren.email.send.dto.AccountConfig;

import java.util.ArrayList;
import java.util.List;

public class ChangeSet {
    private List<AccountConfig> added = new ArrayList<>();
    private List<AccountConfig> changed = new ArrayList<>();
    private List<AccountConfig> deleted = new ArrayList<>();

    public void addAdded(final AccountConfig account) {
        this.added.add(account);
    }

    public void addChanged(final AccountConfig account) {
        this.changed.add(account);
    }

    public void addDeleted(final AccountConfig account) {
        this.deleted.add(account);
    }

    public List<AccountConfig> getAdded() {
        return this.added;
    }

    public List<AccountConfig> getChanged() {
        return this.changed;
    }

    public List<AccountConfig> getDeleted() {
        return this.deleted;
    }

    /**
     * All three lists start empty, so this is false until an add call.
     */
    public boolean hasChanges() {
        return !this.added.isEmpty() || !this.changed.isEmpty() || !this.deleted.isEmpty();
    }
}
