/*
 * Sends a folder delete for this mailbox's subject using the account's sync key, deletes the local
 * mailbox, and stores the string returned by deleteFolder as the account's new sync key. Like the
 * other jobs, it runs only when the account needs sync and is not a local account.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.exception.FolderException;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob2;

import java.io.UnsupportedEncodingException;

public class FetchSyncKeyJob extends MailboxJob2 {
    private final AccountStatusChecker condition = new AccountStatusChecker(getAccount());

    public FetchSyncKeyJob(Mailbox mailbox) {
        super(mailbox);
    }

    @Override protected boolean doMailboxWork() throws FolderException, EasStatusException,
            EasParseException, StoreException, UnsupportedEncodingException {
        EasClient api = (EasClient) getTransport();
        // If deleteFolder throws, neither the local mailbox nor the account key is changed.
        String serverId = api.deleteFolder(getAccount().getSyncKey(),
                getMailbox().getSubject());
        getMailbox().delete();
        // The key is updated after the local delete, so a failure in delete() leaves the old key.
        getAccount().setSyncKey(serverId);
        return true;
    }

    @Override protected boolean isRunnable() {
        return condition.needsSync();
    }

    @Override protected boolean isRunnableNow() {
        return super.isRunnableNow() ? condition.isNotLocalAccount() : false;
    }
}
