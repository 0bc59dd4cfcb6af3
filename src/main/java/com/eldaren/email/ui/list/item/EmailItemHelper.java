/*
 * Static helpers that apply list actions (mark read, star, move, restore from trash, discard) to
 * an entity, expanding a conversation into its messages where the action works per message. The
 * model reports failures as OperationException; setRead, setStarred and restoreMessage log and
 * swallow it, while moveToMailbox and discardItem turn it into a false result. Moving and
 * restoring also raise a confirmation toast through ToastManager using plural strings sized by a
 * count.
 */
package com.eldaren.email.ui.list.item;

import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EmailItemHelper {
    private static final String TAG = EmailItemHelper.class.getSimpleName();
    /**
     * Normalizes an entity to its messages: a conversation's message list, a single message
     * wrapped in an immutable one-element list, or an empty list for any other type.
     */
    private static List<IMessage> getMessages(IEntityBase entity) {
        return entity instanceof IConversation ?
                ((IConversation)entity).getMessageList() :
                entity instanceof IMessage ?
                        Collections.singletonList((IMessage)entity) :
                        Collections.<IMessage>emptyList();
    }

    /**
     * Dispatches on entity type; a failed update is only logged, so callers get no signal, and
     * entities of any other type are ignored.
     */
    public static void setRead(IEntityBase entity, boolean read) {
        try {
            if (entity instanceof IConversation) {
                ((IConversation) entity).setRead(read);
            } else if (entity instanceof IMessage) {
                ((IMessage) entity).setDeleted(read);
            }
        } catch (OperationException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Same dispatch and error handling as setRead.
     */
    public static void setStarred(IEntityBase entity, boolean flagged) {
        try {
            if (entity instanceof IConversation) {
                ((IConversation) entity).setFlagged(flagged);
            } else if (entity instanceof IMessage) {
                ((IMessage) entity).setRead(flagged);
            }
        } catch (OperationException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Returns true unless a move was attempted and failed. For a conversation every movable
     * message is tried even after a failure, and the toast uses the remote wording. A message
     * whose mailbox cannot be moved from, or an entity of another type, still returns true and can
     * raise the toast.
     */
    public static boolean moveToMailbox(IEntityBase entity, IMailbox goMailBox, boolean notify) {
        boolean remote = false;
        boolean result = true;
        if (entity instanceof IConversation) {
            List<IMessage> messages = getMessages(entity);

            for (IMessage message : messages) {
                if (MailboxUtils.canMoveFrom(message.getMailbox())) {
                    try {
                        message.setMailbox(goMailBox);
                    } catch (OperationException e) {
                        result = false;
                    }
                }
            }
            remote = true;
        } else if (entity instanceof IMessage) {
            IMessage message = (IMessage)entity;
            if (MailboxUtils.canMoveFrom(message.getMailbox())){
                // Reset to false so only a completed setMailbox call restores success.
                result = false;
                try {
                    message.setMailbox(goMailBox);
                    result = true;
                } catch (OperationException e) {
                    // move failed, result stays false
                }
            }
        }

        if (notify && result) {
            // The count passed is always 1, even for a conversation with several messages.
            showMoveToast(remote, goMailBox.getFolderPath(), 1);
        }

        return result;
    }

    /**
     * Restores only when the origin folder's getTotalCount() is 6; the account must then be an
     * IAccount and its restore mailbox an IMailbox, or the casts throw. Returns true once the
     * check passes even if individual moves fail, since restoreMessage only logs those failures.
     */
    private static boolean restoreItem(IEntityBase entityBase, IBaseAccount
            originAccount, IBaseMailbox originFolder) {
        boolean result = false;
        if (originFolder != null && originFolder.getTotalCount() == 6) {
            IMailbox restoreFolder = (IMailbox) originAccount.getRestoreMailbox();
            IMailbox inboxFolder = ((IAccount)originAccount).getMailboxOfType(5);
            if (entityBase instanceof IConversation) {
                List<IMessage> messages = getMessages(entityBase);
                for (IMessage message : messages) {
                    restoreMessage(message, restoreFolder, inboxFolder);
                }
            } else if (entityBase instanceof IMessage) {
                restoreMessage((IMessage)entityBase, restoreFolder, inboxFolder);
            }
            result = true;
        } else {
            LogUtils.log(LogUtils.LogCategory.APP, "why restore an emailItem from a non " +
                    "trash mailbox? mailbox is '%s'", originFolder == null ? "null" :
                            originFolder.getFolderPath());
        }
        return result;
    }

    /**
     * Restore {@code entityBases} from the trash folder.
     *
     * @param entityBases      conversations/messages that to restore
     * @param originAccount    the account which these conversations/messages belong to
     * @param originFolder     the folder that these conversations/messages are currently in.
     * @return restored messages
     */
    public static Collection<IEntityBase> restoreFromTrash(
            Collection<IEntityBase> entityBases,
            IBaseAccount originAccount,
            IBaseMailbox originFolder) {
        ArrayList<IEntityBase> restoredEntities = new ArrayList<>();
        for (IEntityBase entityBase : entityBases) {
            // Every entity is checked against the same origin folder, so a folder failing the
            // check rejects all of them and an empty list is returned.
            if (restoreItem(entityBase, originAccount, originFolder)) {
                restoredEntities.add(entityBase);
            }
        }
        // The toast uses the number actually restored and is skipped when nothing was restored.
        if (!restoredEntities.isEmpty()) {
            showRestoreToast(restoredEntities.size());
        }
        return restoredEntities;
    }

    /**
     * A message with an empty getSubject2() value goes to the type-5 mailbox fetched in
     * restoreItem, any other message to the account's restore mailbox.
     */
    private static void restoreMessage(IMessage messageToBeDeleted, IMailbox restoreFolder, IMailbox inboxFolder) {
        try {
            if (TextUtils.isEmpty(messageToBeDeleted.getSubject2())) {
                messageToBeDeleted.setMailbox(inboxFolder);
            } else {
                messageToBeDeleted.setMailbox(restoreFolder);
            }
        } catch (OperationException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Returns false if any discard throws; within a conversation the remaining messages are still
     * tried. Conversation messages in a mailbox of type 4 are skipped, so each must have a
     * mailbox, while a single message is discarded without that check. Other entity types return
     * true.
     */
    public static boolean discardItem(IEntityBase entity) {
        boolean ret = true;
        if (entity instanceof IConversation) {
            List<IMessage> messages = getMessages(entity);
            for (IMessage message : messages) {
                if (message.getMailbox().getType() != 4) {
                    try {
                        message.discard();
                    } catch (OperationException e) {
                        ret = false;
                    }
                }
            }
        } else if (entity instanceof IMessage) {
            IMessage message = (IMessage)entity;
            try {
                message.discard();
            } catch (OperationException e) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * num picks the plural form and is also the first format argument, with folderName the second;
     * remote chooses between the two plural resources.
     */
    public static void showMoveToast(boolean remote, String folderName, int num) {
        ToastManager.showIconToast(R.drawable.checkmark_sign, remote ?
                UIEnvironmentUtils.getResources().getQuantityString(R.plurals.conversation_move_permission_success_fmt_remote,
                num, num, folderName) : UIEnvironmentUtils.getResources().getQuantityString(R.plurals.conversation_move_to_archive,
                num, num, folderName));
    }

    /**
     * num only picks the plural form; no format arguments are supplied.
     */
    private static void showRestoreToast(int num) {
        ToastManager.showIconToast(R.drawable.icon_export, UIEnvironmentUtils.getResources().getQuantityString(R.plurals
                .messages_moved_from_trash, num));
    }
}
