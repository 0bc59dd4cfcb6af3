/*
 * Declares the bulk operations a message list can ask its host to perform on a selection: numbered
 * actions, moving to a folder, filtering before delete or other use, and setting flags.
 */
package com.eldaren.email.ui.message;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageDetails;

import java.util.Collection;

public interface MessageListActions {
    void applyBulkAction(Collection<MessageDetails> selection, int key);

    /**
     * Lets a caller receive the move as a Runnable and run it when it chooses, instead of having
     * it run at once.
     */
    interface CompletionCallback {
        void onComplete(Runnable action);
    }

    void moveToFolder(Collection<MessageDetails> selection, Folder folder, Account3 currentFolder, CompletionCallback callback);

    Collection<MessageDetails> filterDeletable(Collection<MessageDetails> selection, boolean junk, long method);

    Collection<MessageDetails> filterSelection(Collection<MessageDetails> selection);

    void setFlagged(Collection<MessageDetails> selection, boolean isFlag);
}
