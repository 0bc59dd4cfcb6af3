package com.eldaren.email.ui.datastore;

import com.eldaren.email.sync.model.MessageDetails;

public interface ItemFilter {
    /**
     * Return true to keep the item; HomeDataStore keeps nothing when no filter is set.
     */
    boolean accept(MessageDetails item);
}
