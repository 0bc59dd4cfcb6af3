/*
 * Static helpers that let UI code treat a single message and a conversation the same way. Every
 * entry point reduces the entity to one IMessage or a list of messages, then reads the subject,
 * account or mailbox from it. Conversations resolve to the message picked by the given mailbox, or
 * to the last message in the conversation when no mailbox is given. Any IEntityBase that is
 * neither type is rejected with IllegalArgumentException.
 */
package com.eldaren.email.ui.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.utils.MailboxUtils;

import java.util.Collections;
import java.util.List;

public final class EntityBaseHelper {
    private EntityBaseHelper() {
    }

    @NonNull
    public static List<IMessage> messagesOf(@NonNull IEntityBase entityBase) {
        List<IMessage> messages;
        if (entityBase instanceof IConversation) {
            // The cast to IMailbox passes a typed null so the compiler picks that overload of
            // getMessagesIn.
            messages = ((IConversation) entityBase).getMessagesIn((IMailbox) null);
        } else if (entityBase instanceof IMessage) {
            // Wraps the message in a one-element list; Collections.singletonList gives a list that
            // cannot be changed, so callers must not add or remove.
            messages = Collections.singletonList((IMessage) entityBase);
        } else {
            throw new IllegalArgumentException("EntityBase must be IMessage or IConversation, but the real type is " + entityBase.getClass());
        }

        return messages;
    }

    @Nullable
    public static IMessage messageOf(@NonNull IEntityBase entityBase, @Nullable IBaseMailbox mailbox) {
        IMessage message;
        if (entityBase instanceof IConversation) {
            IConversation conversation = (IConversation) entityBase;
            if (mailbox == null) {
                List<IMessage> messages = conversation.getMessageList();
                // The conversation's message list must not be empty, since get(size - 1) on an
                // empty list is get(-1) and throws IndexOutOfBoundsException.
                message = messages.get(messages.size() - 1);
            } else {
                message = mailbox.getMessageInConversation(conversation);
            }
        } else if (entityBase instanceof IMessage) {
            message = (IMessage) entityBase;
        } else {
            throw new IllegalArgumentException("EntityBase must be IMessage or IConversation, but the real type is " + entityBase.getClass());
        }

        return message;
    }

    @Nullable
    public static IMessage latestMessageOf(@NonNull IEntityBase entityBase) {
        // Passing a null mailbox sends conversations down the last-message branch of messageOf.
        return messageOf(entityBase, null);
    }

    @NonNull
    public static String getSubject(@NonNull IEntityBase entityBase, @Nullable IBaseMailbox mailbox) {
        IMessage message = messageOf(entityBase, mailbox);
        // A null message gives an empty string, so callers always get a non-null subject.
        return message == null ? "" : message.getSubject();
    }

    @NonNull
    public static String getAccountName(@NonNull IEntityBase entityBase) {
        IMessage message = latestMessageOf(entityBase);
        String accountName;
        if (message == null) {
            accountName = "";
        } else {
            IAccount account = message.getAccount();
            // The returned text comes from the account's getSyncState(); an empty string is used
            // when there is no message or no account.
            accountName = account != null ? account.getSyncState() : "";
        }
        return accountName;
    }

    @Nullable
    public static IAccount getAccount(@NonNull IEntityBase entityBase, @Nullable IBaseMailbox mailbox) {
        IMessage message = messageOf(entityBase, mailbox);
        return message == null ? null : message.getAccount();
    }

    @Nullable
    public static IMailbox getMailbox(@NonNull IEntityBase entityBase, @Nullable IBaseMailbox mailbox) {
        IMessage message = messageOf(entityBase, mailbox);
        return message == null ? null : message.getMailbox();
    }

    public static boolean isCancellable(@NonNull IEntityBase entityBase, @Nullable IBaseMailbox mailbox) {
        // Short-circuits: a null mailbox returns false before isOutbox or isStarred runs, and
        // isStarred is read only when the mailbox check passes.
        return mailbox != null && MailboxUtils.isOutbox(mailbox.getTotalCount()) && isStarred(entityBase);
    }

    private static boolean isStarred(@NonNull IEntityBase entityBase) {
        boolean isStarred;

        if (entityBase instanceof IConversation) {
            isStarred = ((IConversation) entityBase).isStarred();
        } else if (entityBase instanceof IMessage) {
            isStarred = ((IMessage) entityBase).isStarred();
        } else {
            throw new IllegalArgumentException("EntityBase must be IMessage or IConversation, but the real type is " + entityBase.getClass());
        }
        return isStarred;
    }

    /**
     * UNKNOWN is the starting send status for callers that have no status yet.
     */
    public static SendStatus getDefaultSendStatus() {
        return SendStatus.UNKNOWN;
    }

    public enum SendStatus {
        UNKNOWN,
        WAITING,
        SENDING,
        CANCELLING
    }
}
