/*
 * Adds to the item operations a request to sync a batch of list entities.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.api.model.IEntityBase;

import java.util.Collection;

public interface IEmailItemListDelegate extends IEmailItemOpsDelegate {
    void requestSyncItems(Collection<IEntityBase> entity);

}
