/*
 * Search callback given to every directory search job. It does no work of its own: each result is
 * posted to the helper's handler, so results are handled on the helper's thread.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.job.SearchGalJobHandler;
import com.eldaren.email.api.job.SearchGalJobHandler.SearchGalCallback;
import com.eldaren.email.exchange.eas.searchgal.SearchGalResult;

class SearchGalHelper$2 implements SearchGalJobHandler.SearchGalCallback {
    final SearchGalHelper helper;

    SearchGalHelper$2(SearchGalHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSearchResult(String resultQuery, SearchGalResult result, boolean partial) {
        // Posting instead of calling directly keeps result handling off the thread that reports
        // the result and queues it behind earlier handler work.
        this.helper.handler.post(new SearchGalHelper$2$1(this, resultQuery, result, partial));
    }
}
