/*
 * Holds references to the action bar's menu items (reply, forward, search, archive, delete, move,
 * mark read) and an enabled flag, so code can look up a specific item after the menu is built.
 * Each item has a getter and setter with no other logic, and an item stays null until its setter
 * is called.
 */
package com.eldaren.email.ui.utils;

import android.view.MenuItem;

public class ActionBarMenuWrapper {
    /**
     * Fields are package-private, so classes in this package can read or assign them directly
     * without the accessors.
     */
    MenuItem replyItem;
    MenuItem forwardItem;
    MenuItem searchItem;
    MenuItem archiveItem;
    MenuItem deleteItem;
    MenuItem moveItem;
    MenuItem markReadItem;
    /**
     * Only stored and returned here; nothing in this class applies the flag to the menu items.
     */
    boolean enabled = false;

    public MenuItem getMarkReadItem() {
        return markReadItem;
    }

    public void setMarkReadItem(MenuItem markReadItem) {
        this.markReadItem = markReadItem;
    }

    public MenuItem getReplyItem() {
        return replyItem;
    }

    public void setReplyItem(MenuItem replyItem) {
        this.replyItem = replyItem;
    }

    public MenuItem getForwardItem() {
        return forwardItem;
    }

    public void setForwardItem(MenuItem forwardItem) {
        this.forwardItem = forwardItem;
    }

    public MenuItem getSearchItem() {
        return searchItem;
    }

    public void setSearchItem(MenuItem searchItem) {
        this.searchItem = searchItem;
    }

    public MenuItem getArchiveItem() {
        return archiveItem;
    }

    public void setArchiveItem(MenuItem archiveItem) {
        this.archiveItem = archiveItem;
    }

    public MenuItem getDeleteItem() {
        return deleteItem;
    }

    public void setDeleteItem(MenuItem deleteItem) {
        this.deleteItem = deleteItem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MenuItem getMoveItem() {
        return moveItem;
    }

    public void setMoveItem(MenuItem moveItem) {
        this.moveItem = moveItem;
    }
}
