/*
 * Callbacks do nothing by default, so subclasses override only the account or contact events they
 * need.
 */
package com.eldaren.email.sync.model;

public abstract class StoreListener {
    public void onAccountAdded(Folder folder) {

    }

    public void onAccountRemoved(Folder folder) {

    }
    
    public void onContactAdded(Tag tag) {
    
    }
}
