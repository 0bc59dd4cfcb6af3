/*
 * Runs one global address list search for an account over the EAS transport and hands the
 * resulting Pager to a folder listener, tagged with the request's id. The listener is skipped once
 * cancellation is requested. Otherwise it gets the pager on success, or null when the search or
 * the listener throws, and the error still propagates. Runnability is gated by an
 * AccountStatusChecker built from the job's account.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.model.Account2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.exchange.eas.itemsearch.ItemSearchRequest;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountStatusChecker;

import java.io.UnsupportedEncodingException;

public class EasRequestJob extends AccountJob {
    private final AccountStatusChecker retryGate;
    private final ItemSearchRequest request;
    private final Folder.FolderListener callback;

    public EasRequestJob(Account2 account, ItemSearchRequest request, Folder.FolderListener callback) {
        super(account);
        this.retryGate = new AccountStatusChecker(getAccount());
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected boolean execute() throws EasStatusException, EasException2.EasParseException, StoreException, UnsupportedEncodingException {
        // Rethrowing the caught Throwable compiles because Java's precise rethrow limits it to
        // what the try body can throw, which is unchecked types plus those declared on execute.
        try {
            addListener(((EasClient) getTransport()).searchGal(request));
        } catch (Throwable e) {
            addListener((Pager) null);
            throw e;
        }
        return !isCancelRequested();
    }

    @Override
    protected boolean isRunnable() {
        return retryGate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && retryGate.isNotLocalAccount();
    }

    private void addListener(Pager pager) {
        if(!isCancelRequested()) {
            callback.onSearchResult(request.getRequestId(), pager);
        }
    }
}
