/*
 * Handle pairing a search query with the Job that runs it; cancel forwards to that job.
 * SearchGalCallback delivers results per query, flagging whether the search is complete.
 */
package com.eldaren.email.api.job;

import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;

public class SearchGalJobHandler {

    public static interface SearchGalCallback {
        void onSearchResult(String query, SearchGalResult result, boolean complete);
    }

    private String query;
    private Job job;

    public SearchGalJobHandler(String query, Job job) {
        this.query = query;
        this.job = job;
    }

    public void cancel() {
        job.cancel();
    }

    public String getQuery() {
        return query;
    }
}
