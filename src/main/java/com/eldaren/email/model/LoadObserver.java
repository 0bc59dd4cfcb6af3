/*
 * Callbacks for model loading: its start and each loaded account or mailbox.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IAccount;

public interface LoadObserver {
    void onLoadStart();

    void onAccountLoaded(IAccount account);

    void onMailboxLoaded(IMailbox mailbox);
}
