/*
 * Maps EntityObserver's two generic callbacks onto typed account hooks, and adds hooks for
 * mailboxes, attachments and provisioning status that a subclass overrides only where it needs
 * them.
 */
package com.eldaren.email.api.model;

import com.eldaren.email.model.BaseObserver;

import java.util.Collection;

/**
 * Account observer whose hooks default to no-ops. Generic entity events are cast to IAccount and
 * forwarded to onAccountChanged or onAccountRemoved.
 */
public abstract class AccountObserver extends BaseObserver<IAccount> implements EntityObserver {
    public AccountObserver(IAccount account) {
        super(account);
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        // The cast throws ClassCastException if a non-account entity is passed.
        onAccountChanged((IAccount) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onAccountRemoved((IAccount) entity);
    }

    public void onAccountChanged(IAccount account) {

    }

    public void onAccountRemoved(IAccount account) {

    }

    public void onMailboxAdded(IMailbox mailbox) {

    }

    /**
     * The collection hook does not call onMailboxAdded for each mailbox, so a subclass that must
     * see every added mailbox overrides both.
     */
    public void onMailboxesAdded(Collection<IMailbox> mailboxes) {

    }

    public void onMailboxRemoved(IMailbox mailbox) {

    }

    public void onAttachmentChanged(IAttachment attachment) {

    }

    public void onAttachmentRemoved(IAttachment attachment) {

    }

    public void onStatusChanged(int provisionStatus) {

    }
}
