/*
 * Searches an account's global address list through the ActiveSync client and hands the result to
 * a callback. execute runs a single search and passes the result to handleResult, which reports it
 * unless the job has been cancelled. shouldRun lets the job start only when the account is not
 * enforcing a policy and its provision status is 0.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.SearchGalJobHandler;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParams;
import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.model.Account;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

/**
 * The eas job to search the global address list of an account
 */
public class EasSearchGalJob extends AccountJob {
    private final SearchGalParams params;
    private final SearchGalJobHandler.SearchGalCallback callback;

    public EasSearchGalJob(final Account account, final SearchGalParams params, final SearchGalJobHandler.SearchGalCallback callback) {
        super(account);
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected boolean execute() throws CancelException, IOException {
        final JadeEasClient client = (JadeEasClient) this.getClient();
        final SearchGalResult searchGalResult = client.searchGal(this.params);
        this.handleResult(searchGalResult);
        // The job reports success only when it was not cancelled during the search.
        return !this.isCancelled();
    }

    @Override
    public boolean shouldRun() {
        return !this.getAccount().isEnforcing() && this.getAccount().getProvisionStatus() == 0;
    }

    private void handleResult(final SearchGalResult result) {
        if (true == this.isCancelled()) {
            return;
        }
        boolean finished = false;
        // A null result is still passed to the callback, flagged as not finished.
        if (null != result) {
            // finished is true when the number of returned items equals the result's status value.
            finished = result.getItems().size() == result.getStatus();
        }
        this.callback.onSearchResult(this.params.getKey(), result, finished);
    }
}
