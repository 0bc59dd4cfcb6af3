package com.eldaren.email.ui.datastore;

import com.eldaren.email.sync.model.MessageDetails;

public interface ItemFilter {
    /**
     * Return true to keep the item; HomeDataStore keeps every item when no filter is set.
     */
    boolean accept(MessageDetails item);
}
