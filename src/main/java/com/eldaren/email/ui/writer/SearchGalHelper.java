/*
 * Runs directory searches for recipient suggestions as the user types, keeping at most one running
 * job and one pending job. Public setters route work onto the handler thread. Query changes go
 * through performSearch, which cancels or keeps jobs, then debounces or starts a search. Results
 * come back through the search callback and are matched to a job by query string.
 */
package com.eldaren.email.ui.writer;

import android.os.Handler;

import com.eldaren.email.api.job.SearchGalJobHandler;
import com.eldaren.email.api.job.SearchGalJobHandler.SearchGalCallback;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.exchange.eas.searchgal.SearchGalParams;
import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;

class SearchGalHelper {
    IAccount.IEasAccount account;
    private boolean lastResultPartial;
    /**
     * Query of the last non-null result; performSearch uses it to skip searches that result
     * already answers.
     */
    String lastResultQuery;
    private Runnable delayedSearch = new SearchGalHelper$1(this);
    Handler handler = new Handler();
    SearchGalHelper$Callback callback;
    /**
     * Starts as empty, so the first query always contains the previous one.
     */
    String query = "";
    SearchGalJobHandler pendingSearchJob;
    SearchGalJobHandler searchJob;
    SearchGalJobHandler.SearchGalCallback searchCallback = new SearchGalHelper$2(this);

    public SearchGalHelper(SearchGalHelper$Callback callback) {
        this.callback = callback;
    }

    public void setAccount(IAccount.IEasAccount account) {
        this.runOnHandler(new SearchGalHelper$3(this, account));
    }

    public void setQuery(String query) {
        this.runOnHandler(new SearchGalHelper$4(this, query));
    }

    /**
     * Does nothing when there is no account, and then the stored query is not updated either.
     */
    final void performSearch(String newQuery) {
        if(this.account != null) {
            String previousQuery = this.query;
            this.query = newQuery;
            boolean hadSearchJob = false;
            if(this.searchJob != null) {
                // A running job whose query is a substring of the new text is kept, because its
                // results may still apply.
                boolean coversSearch = newQuery.contains(this.searchJob.getQuery());
                if(!coversSearch) {
                    this.cancelSearch();
                }

                if(this.pendingSearchJob != null) {
                    if(!coversSearch || !newQuery.contains(this.pendingSearchJob.getQuery())) {
                        this.cancelPendingSearch();
                    }
                }

                // Set even if the job was just cancelled, so the next search is debounced rather
                // than started at once.
                hadSearchJob = true;
            }

            this.handler.removeCallbacks(this.delayedSearch);
            if(SearchGalParams.isValidKey(newQuery)) {
                // Skipped if the last result's query equals the new text, or if that result was
                // partial and the new text extends it: "smi" partial, then "smit".
                if(this.lastResultQuery != null && (this.lastResultPartial && newQuery.startsWith(this.lastResultQuery) || newQuery.equals(this.lastResultQuery))) {
                    this.cancelSearch();
                    this.cancelPendingSearch();
                } else if(!newQuery.contains(previousQuery) || hadSearchJob) {
                    // Debounce the search request
                    this.handler.postDelayed(this.delayedSearch, 500L);
                } else {
                    // Typing more characters with no job in flight, e.g. "jo" then "joh", searches
                    // at once.
                    this.searchJob = this.account.searchGal(newQuery, 5, this.searchCallback);
                }
            }
        }

    }

    final void onSearchResult(String resultQuery, SearchGalResult result, boolean partial) {
        // A result for the running job promotes the pending job into the running slot.
        if(this.searchJob != null && this.searchJob.getQuery().equals(resultQuery)) {
            this.searchJob = this.pendingSearchJob;
            this.pendingSearchJob = null;
            if(result != null && partial) {
                this.cancelSearch();
                this.handler.removeCallbacks(this.delayedSearch);
            }
        } else {
            // A result that matches neither job is stale and is ignored.
            if(this.pendingSearchJob == null || !this.pendingSearchJob.getQuery().equals(resultQuery)) {
                return;
            }

            this.pendingSearchJob = null;
            if(result != null) {
                this.cancelSearch();
                if(partial) {
                    this.handler.removeCallbacks(this.delayedSearch);
                }
            }
        }

        if(result != null) {
            this.lastResultQuery = resultQuery;
            this.lastResultPartial = partial;
            if(!result.getItems().isEmpty()) {
                this.callback.onResults(result.getItems());
            }
        } else if(this.searchJob == null) {
            // A null result with no job left restarts the current query straight away.
            this.searchJob = this.account.searchGal(this.query, 5, this.searchCallback);
        }

    }

    /**
     * Handler is created with no looper argument, so it is bound to the thread that built the
     * helper. Calls already on that thread run inline.
     */
    private void runOnHandler(Runnable runnable) {
        if(Thread.currentThread() == this.handler.getLooper().getThread()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }

    }

    final void cancelSearch() {
        if(this.searchJob != null) {
            this.searchJob.cancel();
            this.searchJob = null;
        }

    }

    final void cancelPendingSearch() {
        if(this.pendingSearchJob != null) {
            this.pendingSearchJob.cancel();
            this.pendingSearchJob = null;
        }

    }
}
