/*
 * Operations the item list asks its host to perform on entities: flag and read changes, a junk
 * dialog, moves, filtering and deletion. EmailActivity implements them; it answers moves through
 * the end drawer and deletes through a delete hint whose dismissal completes or reverts the
 * action.
 */
package com.eldaren.email.ui.context;

import android.support.annotation.NonNull;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;

import java.util.Collection;

public interface IEmailItemOpsDelegate {
    void updateFlagState(Collection<IEntityBase> items, boolean add);

    void updateReadState(Collection<IEntityBase> items, boolean read);

    void showJunkDialog(IEntityBase item, @NonNull IMessage message);

    void moveItems(Collection<IEntityBase> items, IAccount account,
                   IBaseMailbox selection, IEmailItemOpsDelegate$IMoveCallback callback);

    Collection<IEntityBase> filterItems(Collection<IEntityBase> items);

    Collection<IEntityBase> deleteItems(Collection<IEntityBase> items, boolean completeAction,
                              long conversationId);
}
