/*
 * Account job that keeps the search filter, container callback and mailbox it was given at
 * construction for its subclass. The subclass must implement runPrepared as well as execute.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;

public abstract class PreparedJob extends AccountJob {
    protected final SearchFilter syncOptions;
    protected final ContainerCallback connectionParams;
    protected final Mailbox mailbox;

    public PreparedJob(Account2 account, ContainerCallback connectionParams, SearchFilter syncOptions, Mailbox mailbox) {
        super(account);
        this.connectionParams = connectionParams;
        this.syncOptions = syncOptions;
        this.mailbox = mailbox;
    }

    public abstract boolean runPrepared();
}
