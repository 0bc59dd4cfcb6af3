package com.eldaren.email.job;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;

/**
 * Searches the server for messages; found messages go to the search mailbox and the callback.
 */
public abstract class AbsSearchJob extends AccountJob {
    protected final SearchParams searchParams;
    protected final IBaseAccount.SearchCallback searchCallback;
    protected final Mailbox mailbox;

    public AbsSearchJob(Account account, SearchParams searchParams, IBaseAccount.SearchCallback searchCallback,
            Mailbox mailbox) {
        super(account);
        this.searchParams = searchParams;
        this.searchCallback = searchCallback;
        this.mailbox = mailbox;
    }

    /**
     * After a successful run: whether the server holds more results than this run fetched.
     */
    public abstract boolean runSearch();
}
