/*
 * Rule action that moves a matched message to the Message2 that the item's folder returns for
 * mMailboxServerId. The target is looked up on first use and reused afterwards, and a
 * SimpleException from the move is logged, not rethrown.
 */
package com.eldaren.email.rule.action;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MessageStates;

public class MoveAction implements Action {
    private static final String TAG = "MoveAction";

    /**
     * Only this field is written to JSON, under the key mailboxServerId.
     */
    @SerializedName("mailboxServerId")
    private String mMailboxServerId;
    /**
     * transient keeps Gson from reading or writing this field; Gson builds instances through the
     * no-argument constructor, which sets it to absent.
     */
    private transient Optional<Message2> mTarget;

    public MoveAction() {
        mTarget = Optional.absent();
    }

    public MoveAction(String mailboxServerId) {
        this.mMailboxServerId = mailboxServerId;
        mTarget = Optional.absent();
    }

    public String getMailboxServerId() {
        return mMailboxServerId;
    }

    @Override
    public void onMatch(MessageItem item) {
        // While the target is absent, the lookup is retried on each match until the folder yields
        // one; once found, it is kept for every later item.
        if (!mTarget.isPresent()) {
            Folder folder = item.getFolder();
            if (folder == null) {
                return;
            }
            Message2 message = folder.getMessageByName(mMailboxServerId);
            if (message == null) {
                return;
            }
            mTarget = Optional.of(message);
        }
        Message2 m = item.getMailbox();
        // The move happens only when isSyncPending holds for the item's own mailbox.
        if (MessageStates.isSyncPending(m)) {
            try {
                item.moveTo(mTarget.get());
            } catch (SimpleException e) {
                Logger2.d(TAG, e.toString());
            }
        }
    }

    @Override
    public String getType() {
        return ActionType.MOVE.name();
    }
}
