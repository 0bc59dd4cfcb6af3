/*
 * Carries one search result, captured as its query, result and partial flag, across to the
 * helper's handler thread and hands it to the helper's result logic there.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;

class SearchGalHelper$2$1 implements Runnable {
    final SearchGalHelper$2 searchCallback;
    final String resultQuery;
    final SearchGalResult result;
    final boolean partial;

    SearchGalHelper$2$1(SearchGalHelper$2 searchCallback, String resultQuery, SearchGalResult result, boolean partial) {
        this.searchCallback = searchCallback;
        this.resultQuery = resultQuery;
        this.result = result;
        this.partial = partial;
    }

    @Override
    public void run() {
        // Running on the handler's thread means result handling touches the helper's job fields
        // from the same thread as performSearch.
        this.searchCallback.helper.onSearchResult(this.resultQuery, this.result, this.partial);
    }
}
