/*
 * Fetches the server's folder list over an IMAP store and reconciles it with the account's local
 * named mailboxes. execute opens the store, lists the folders, may raise an expired-authorization
 * LoginException, checks for cancellation, and then hands the list to syncFolderList. The store is
 * closed in finally on every exit. syncFolderList fills a ChangeBuffer, passes it to
 * FolderSyncAdapter, and then stamps the account's last folder sync time. The whole reconciliation
 * depends on hasInbox finding at least one folder with importance 0.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.ChangeBuffer;
import com.eldaren.email.sync.FolderSyncAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FolderSyncJob extends AccountJob {

    public FolderSyncJob(Account2 account) {
        super(account);
    }

    @Override
    protected boolean execute() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException, IOException {
        // The cast expects getTransport to return an ImapMailStore; any other type fails with
        // ClassCastException before open is reached.
        ImapMailStore store = (ImapMailStore)getTransport();

        try {
            store.open();

            List<MessageOptions> folderList = store.listFolders();

            // An expired authorization is detected from a single importance==0 folder holding one message
            boolean isExpired = getAccount().isEncryptionRequired(true);
            // The extra countMessages round trip happens only when the account reports
            // isEncryptionRequired(true) and the list holds exactly one entry whose importance is
            // 0.
            if (isExpired && folderList.size() == 1 && folderList.get(0).getImportance() == 0) {
                int count = store.countMessages(folderList.get(0).getSubjectPrefix());
                if (count == 1) {
                    // The text is looked up from FailResponseParser by key with Locale.CHINESE,
                    // and the same key is passed to LoginException as its code.
                    String errorMessage = FailResponseParser.getInstance().getLocalizedText("imap_qq_000_01", Locale.CHINESE);
                    throw new LoginException(errorMessage, LoginException.LoginFailure.EXPIRED_AUTHORIZATION, "imap_qq_000_01", Protocol.IMAP);
                }
            }
            // Cancellation is checked after listing but before any local change, so a cancelled
            // job returns false with local folders untouched; the finally still closes the store.
            if (isCancelRequested()) {
                return false;
            }
            syncFolderList(folderList);
        } finally {
            store.close();
        }
        return true;
    }

    /**
     * Returns early when no importance-0 folder is present, logging IMAP_INBOX_NOT_EXIST, so
     * neither the local data nor the sync timestamp changes.
     */
    private void syncFolderList(List<MessageOptions> serviceFolderList) {
        boolean found = hasInbox(serviceFolderList);
        if (!found) {
            Logger2.logEvent(Logger2.LogEvent.IMAP_INBOX_NOT_EXIST.name(),
                    "inbox not found when do folder sync");
            return;
        }
        List<Mailbox> localFolderList = getAccount().getNamedMailboxes();
        ChangeBuffer<MessageOptions> syncChanges = new ChangeBuffer<MessageOptions>();
        // First pass: each local mailbox whose subject matches no server entry's subject prefix
        // under TextUtils2.contentEquals is queued with addInserted in its entity form. Contacts
        // folders are skipped on Gmail accounts.
        for (Mailbox folder : localFolderList) {
            if (getAccount().isGmail() && folder.isContacts()) {// 跳过通讯录本地folder的检测
                continue;
            }
            boolean exist = false;
            for (MessageOptions options : serviceFolderList) {
                if (TextUtils2.contentEquals(options.getSubjectPrefix(),
                        folder.getSubject())) {// found
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                syncChanges.addInserted(folder.toEntity());
            }
        }

        // Second pass: a server entry whose subject prefix resolves through findMailboxByServerId
        // is queued with addUpdated, and any other entry with addDeleted. A server list [A, B]
        // with only A known locally yields one update (A) and one deletion (B).
        for (MessageOptions options : serviceFolderList) {
            Mailbox folder = getAccount().findMailboxByServerId(options.getSubjectPrefix());
            if (folder != null) {
                syncChanges.addUpdated(options);
            } else {
                syncChanges.addDeleted(options);
            }
        }

        FolderSyncAdapter adapter = new FolderSyncAdapter(getAccount());
        adapter.applyFolderChanges(syncChanges);
        // The timestamp is set only after applyFolderChanges returns, so an exception while
        // applying leaves the previous sync time in place.
        getAccount().setLastFolderSyncTime(System.currentTimeMillis());
    }

    /**
     * Linear scan that stops at the first importance-0 entry; an empty list gives false.
     */
    private boolean hasInbox(List<MessageOptions> folderList) {
        boolean found = false;
        for (MessageOptions options : folderList) {
            if (options.getImportance() == 0) {
                found = true;
                break;
            }
        }
        return found;
    }
}
