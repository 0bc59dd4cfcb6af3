/*
 * Delayed search task that starts a directory search for the helper's current query and slots the
 * new job into its two job fields. The running slot is filled first, then the pending slot, and a
 * job already waiting in the pending slot is cancelled and replaced.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.job.SearchGalJobHandler;

class SearchGalHelper$1 implements Runnable {
    final SearchGalHelper helper;

    SearchGalHelper$1(SearchGalHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // The query is read when the task fires, not when it was scheduled, so a debounced search
        // always uses the latest text.
        SearchGalJobHandler job = this.helper.account.searchGal(this.helper.query, 5, this.helper.searchCallback);
        if(this.helper.searchJob == null) {
            this.helper.searchJob = job;
        } else if(this.helper.pendingSearchJob == null) {
            this.helper.pendingSearchJob = job;
        } else {
            this.helper.pendingSearchJob.cancel();
            this.helper.pendingSearchJob = job;
        }

    }
}
