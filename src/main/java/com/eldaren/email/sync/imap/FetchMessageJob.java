/*
 * Opens the account's IMAP store and asks it through createFolder for the MessageOptions of the
 * given folder name and uid. It then passes that result to a new FolderSyncAdapter as the only
 * entry in the deleted set of a ChangeBuffer. Returns false when the store yields null and true
 * otherwise. The store is closed in finally in both cases and on exceptions.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.model.Account2;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.ChangeBuffer;
import com.eldaren.email.sync.FolderSyncAdapter;

import java.io.IOException;

public class FetchMessageJob extends AccountJob {
    /**
     * Both values are fixed at construction and passed unchanged to createFolder.
     */
    private final String uid;
    private final String folderName;

    public FetchMessageJob(Account2 account, String uid, String folderName) {
        super(account);
        this.uid = uid;
        this.folderName = folderName;
    }

    @Override
    protected boolean execute() throws LoginException, MailException, FolderException,
            StorageException, RemoteException2, ConfigException, ProtocolException2,
            BadResponseException, NoResponseException, RetryableException, PopServerException,
            PopParseException, StoreException, LoginSecurityException, IOException {
        ImapMailStore imapClient = (ImapMailStore)getTransport();
        try {
            imapClient.open();
            MessageOptions messageOptions = imapClient.createFolder(folderName, uid);
            // A null result ends the job with false and applies no changes; the finally block
            // still closes the store.
            if(messageOptions == null){
                return false;
            }
            // A fresh adapter and buffer are built for each run, so nothing carries over between
            // jobs.
            FolderSyncAdapter adapter = new FolderSyncAdapter(getAccount());
            ChangeBuffer<MessageOptions> buffer = new ChangeBuffer<MessageOptions>();
            buffer.addDeleted(messageOptions);
            adapter.applyFolderChanges(buffer);
        } finally {
            imapClient.close();
        }
        return true;
    }
}
