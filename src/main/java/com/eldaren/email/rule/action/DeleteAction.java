package com.eldaren.email.rule.action;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;

public class DeleteAction implements Action {
    private static final String TAG = "DeleteAction";

    @Override
    public void onMatch(MessageItem item) {
        Message2 message = item.getMailbox();
        // Deletes only when the message exists and either flag allows it; a SimpleException from
        // delete is logged, not rethrown.
        if (message != null && (message.isDeleteAllowed() || message.isDeleteSupported())) {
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
