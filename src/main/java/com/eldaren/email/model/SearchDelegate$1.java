/*
 * Wraps the caller's callback for a server search. It forwards non-empty result pages. When the
 * first page failed or returned nothing, it runs a local search at finish instead of reporting the
 * server outcome.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.Job.FinishResult.Result;
import com.eldaren.email.protocol.SearchParams;

import java.util.List;

class SearchDelegate$1 implements IAccount.SearchCallback {
    /**
     * Starts true, so a search that finishes without any onResults call counts as empty; each call
     * overwrites it, so only the last batch decides.
     */
    boolean noResults = true;
    final IAccount.SearchCallback callback;
    final SearchParams params;
    final SearchDelegate delegate;

    SearchDelegate$1(SearchDelegate delegate, IAccount.SearchCallback callback,
                     SearchParams params) {
        this.delegate = delegate;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public void onFinished(Job.FinishResult result, boolean hasMore) {
        // Fall back to a local search when the first server page failed or found nothing
        boolean shouldSearchLocal = params.getOffset() == 0 && (Job.FinishResult.Result.FAIL == result.getResult() || noResults);
        // At offset 0, a failure or an empty result hands the caller to the local search, which
        // then delivers its own results and finish; later pages pass the server outcome through
        // even when it is empty.
        if(shouldSearchLocal) {
            delegate.searchLocally(params, callback);
        } else {
            callback.onFinished(result, hasMore);
        }

    }

    @Override
    public void onResults(List messages) {
        noResults = messages.isEmpty();
        if(!messages.isEmpty()) {
            callback.onResults(messages);
        }

    }
}
