package com.eldaren.email.rule.action;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MessageStates;

public class DeleteAction implements Action {
    private static final String TAG = "DeleteAction";

    @Override
    public void onMatch(MessageItem item) {
        Message2 message = item.getMailbox();
        // Deletes only when the message is in a mailbox that allows deleting (the list's delete
        // action uses the same check); a SimpleException from delete is logged, not rethrown.
        if (message != null && MessageStates.isDeletable(message)) {
            try {
                item.delete();
            } catch (SimpleException e) {
                Logger2.d(TAG, e.toString());
            }
        }
    }

    @Override
    public String getType() {
        return ActionType.DELETE.toString();
    }
}
