/*
 * One mailbox of one account, seen through its identity, sync flags, child mailboxes, pending
 * count and several kinds of observers that are added and removed in pairs. RefreshObserver is the
 * one abstract class here: it fixes the mailbox and the owner's Handler at construction and leaves
 * four progress callbacks, from connecting through finishing, to the subclass. Load-more progress
 * uses the same RefreshObserver type as refresh.
 */
package com.eldaren.email.api.model;

import android.os.Handler;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.model.EntityAddObserver;
import com.eldaren.email.model.MailboxObserver;

import java.util.List;

/**
 * One mailbox (folder) of one account.
 */
public interface IMailbox extends IBaseMailbox, IEntityBase<MailboxObserver> {
    @Override
    IAccount getAccount();

    int getType();

    String getServerId();

    String getDisplayName();

    boolean isSyncable();

    void setSyncable(boolean syncable);

    boolean isSynced();

    boolean isRemovable();

    boolean hasChildren();

    /**
     * The wildcard lets an implementation return a list of its own IMailbox subtype; callers can
     * read elements as IMailbox but cannot add to the list through this type.
     */
    List<? extends IMailbox> getChildren();

    void setParentMailbox(long parentId);

    int getPendingCount();

    boolean canLoadMore();

    void invalidate();

    boolean containsMessage(IMessage message);

    void registerObserver(MailboxObserver observer);

    void unregisterObserver(MailboxObserver observer);

    void addRefreshObserver(RefreshObserver observer);

    void addMessageAddObserver(EntityAddObserver observer);

    void removeMessageAddObserver(EntityAddObserver observer);

    void addConversationAddObserver(EntityAddObserver observer);

    void removeConversationAddObserver(EntityAddObserver observer);

    void removeRefreshObserver(RefreshObserver observer);

    void removeLoadMoreObserver(RefreshObserver observer);

    /**
     * Follows one refresh or load-more of a mailbox. It keeps the mailbox and the handler of its
     * owner.
     */
    abstract class RefreshObserver {
        /**
         * Both fields are final, so an observer stays tied to one mailbox and one owner Handler
         * for its whole life.
         */
        private final IMailbox mailbox;
        private final Handler owner;

        public RefreshObserver(IMailbox mailbox, Handler owner) {
            this.mailbox = mailbox;
            this.owner = owner;
        }

        public IMailbox getMailbox() {
            return mailbox;
        }

        public Handler getOwner() {
            return owner;
        }

        public abstract void onConnecting(boolean connecting);

        public abstract void onStarted();

        public abstract void onProgress(long total, long progress);

        public abstract void onFinished(Job.FinishResult result);
    }
}
