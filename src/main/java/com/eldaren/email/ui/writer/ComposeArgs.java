/*
 * Holds a compose type plus the ids of a source message and a linked draft, where -1 means none,
 * and classifies numeric compose types. createFromSource looks up the source in MailStore to find
 * its linked message. It falls back to -1 when the lookup throws or no link exists.
 * getSourceMessage reads the source again on each call and returns null if the lookup fails.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;

import java.io.Serializable;

class ComposeArgs implements Serializable {
    int type;
    /**
     * Id of the source message, -1 if there is none.
     */
    long sourceId;

    /**
     * Id of the linked draft, -1 if there is none.
     */
    long draftId;

    static ComposeArgs createNew(int type) {
        ComposeArgs args = new ComposeArgs(type);
        args.sourceId = -1;
        args.draftId = -1;
        return args;
    }

    /**
     * A missing or unreadable source never throws here; only draftId falls back to -1, while
     * sourceId keeps the given id.
     */
    static ComposeArgs createFromSource(int type, long messageId) {
        ComposeArgs args = new ComposeArgs(type);
        args.sourceId = messageId;
        try {
            MessageItem draft = MailStore.getInstance().getMessageById(messageId).getLinkedMessage();
            args.draftId = draft == null ? -1 : draft.getId2();
        } catch (EntityException e) {
            args.draftId = -1;
        }
        return args;
    }

    static ComposeArgs createFromDraft(int type, long draftId) {
        ComposeArgs args = new ComposeArgs(type);
        args.sourceId = -1;
        args.draftId = draftId;
        return args;
    }

    static boolean isReplyType(int type) {
        return type == 2;
    }

    static boolean isForwardType(int type) {
        return type == 3 || type == 4;
    }

    static boolean isEditType(int type) {
        return type == 6 || type == 5;
    }

    static boolean isReplyOrForwardType(int type) {
        // True for types 3, 4, 5 and 6; type 2, which isReplyType accepts, gives false here.
        return isForwardType(type) || isEditType(type);
    }

    static boolean isAttachmentType(int type) {
        return  type == 9 || type == 10;
    }

    /**
     * Accepts 0 through 10 inclusive, which covers every type the predicates above test.
     */
    static boolean isValidType(int type) {
        return type >= 0 && type <= 10;
    }

    private ComposeArgs(int type) {
        this.type = type;
    }

    MessageItem getSourceMessage() {
        MessageItem item = null;
        try {
            item = MailStore.getInstance().getMessageById(sourceId);
        } catch (EntityException ignored) {
        }
        return item;
    }
}
