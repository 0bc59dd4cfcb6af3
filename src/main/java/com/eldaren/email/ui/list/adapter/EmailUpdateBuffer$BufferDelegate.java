/*
 * Callbacks through which EmailUpdateBuffer turns entities into list items, prepares and shows the
 * visible list, and reports when its load tasks start, are cancelled or finish.
 */
package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.model.EntityBase;
import com.eldaren.email.ui.list.item.EmailItem;

import java.util.Collection;
import java.util.List;

public interface EmailUpdateBuffer$BufferDelegate {
    EmailItem mergeItem(EmailItem oldItem, EntityBase entity);

    void displayItems(List displayList);

    List prepareItems(Collection filteredItems);

    void onLoadStarted();

    void onLoadCancelled();

    void onLoadFinished();
}
