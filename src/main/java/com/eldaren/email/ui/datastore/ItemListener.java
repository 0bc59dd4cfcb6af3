/*
 * Screens items before they are added and hears about removed items.
 */
package com.eldaren.email.ui.datastore;

import com.eldaren.email.sync.model.MessageDetails;

public interface ItemListener {
    boolean isExcluded(MessageDetails item);
    void onItemRemoved(MessageDetails item);
}
