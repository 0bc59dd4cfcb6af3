/*
 * Registers observers with entities, accounts, mailboxes and attachments after wrapping each one
 * in a wrapper type instead of adding it directly. For entity-add and download observers the
 * wrapper also gets an unregister object built from the same account, mailbox or attachment the
 * wrapper is added to, so both refer to one source. Entity observers get no unregister object;
 * their wrapper is given the entity itself instead. Refresh observers are wrapped with the
 * observer alone.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.api.job.RequestObserver;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.EntityAddObserver;
import com.eldaren.email.model.EntityBase;
import com.eldaren.email.model.EntityObserver;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.model.WeakEntityAddObserver;
import com.eldaren.email.model.WeakEntityObserver;
import com.eldaren.email.model.WeakRefreshObserver;
import com.eldaren.email.model.WeakRequestObserver;

public class WeakObserverUtil {

    /**
     * The wrapper receives both the caller's observer and the entity it is being added to.
     */
    public static void addObserver(EntityBase entity, EntityObserver observer) {
        entity.addObserver(new WeakEntityObserver(observer, entity));
    }

    /**
     * The account-add observers live on the UnitedAccount singleton, so the unregister object
     * needs no constructor argument.
     */
    public static void addAccountAddObserver(EntityAddObserver observer) {
        UnitedAccount.getInstance().addAccountAddObserver(new WeakEntityAddObserver(observer,
                new WeakObserverUtil$AccountAddUnregister()));
    }

    public static void addMailboxAddObserver(Account account, EntityAddObserver observer) {
        account.addMailboxAddObserver(new WeakEntityAddObserver(observer,
                new WeakObserverUtil$MailboxAddUnregister(account)));
    }

    public static void addMessageAddObserver(IMailbox mailbox, EntityAddObserver observer) {
        mailbox.addMessageAddObserver(new WeakEntityAddObserver(observer,
                new WeakObserverUtil$MessageAddUnregister(mailbox)));
    }

    public static void addConversationAddObserver(IMailbox mailbox, EntityAddObserver observer) {
        mailbox.addConversationAddObserver(new WeakEntityAddObserver(observer,
                new WeakObserverUtil$ConversationAddUnregister(mailbox)));
    }

    public static void addRefreshObserver(IMailbox mailbox, IMailbox.RefreshObserver observer) {
        mailbox.addRefreshObserver(new WeakRefreshObserver(observer));
    }

    /**
     * Passes a new wrapper around the same observer, not the instance that addRefreshObserver
     * built.
     */
    public static void removeRefreshObserver(IMailbox mailbox, IMailbox.RefreshObserver observer) {
        mailbox.removeRefreshObserver(new WeakRefreshObserver(observer));
    }

    /**
     * The unregister object is built from the same attachment, so it targets the list this wrapper
     * is added to.
     */
    public static void addDownloadObserver(Attachment attachment, RequestObserver observer) {
        attachment.addDownloadObserver(new WeakRequestObserver(observer,
                new WeakObserverUtil$AttachmentDownloadUnregister(attachment)));
    }

}
