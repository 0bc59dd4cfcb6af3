/*
 * Account switch run on the helper's handler thread. Setting the same account again changes
 * nothing. A different account clears all search state first, then becomes the active account.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.model.IAccount;

class SearchGalHelper$3 implements Runnable {
    final SearchGalHelper helper;
    final IAccount.IEasAccount account;

    SearchGalHelper$3(SearchGalHelper helper, IAccount.IEasAccount account) {
        this.helper = helper;
        this.account = account;
    }

    @Override
    public void run() {
        if(this.helper.account != this.account) {
            if(this.helper.account != null) {
                // Jobs are cancelled only when there was a previous account, since with none no
                // job can exist.
                this.helper.cancelSearch();
                this.helper.cancelPendingSearch();
            }

            this.helper.lastResultQuery = null;
            // Removing every callback and message drops the scheduled delayed search and also any
            // queued results or query updates for the old account.
            this.helper.handler.removeCallbacksAndMessages(null);
            // Passing null tells the listener to clear the suggestions it already shows.
            this.helper.callback.onResults(null);
            this.helper.account = this.account;
        }

    }
}
