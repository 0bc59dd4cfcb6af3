package com.eldaren.email.model;

/**
 * Callbacks during model loading: a start signal, then notices for loaded accounts and mailboxes.
 */
public interface LoadObserver {
    void onLoadStart();

    void onAccountLoaded(IAccount account);

    void onMailboxLoaded(IMailbox mailbox);
}
