/*
 * Works on the server folder named by the mailbox's subject. It lists all folders once and throws
 * a FolderException with FOLDER_NOT_EXIST if the name is not among them. Otherwise it deletes the
 * folder through deleteRemovedFolder. The store from getTransport is kept in a field so the
 * recursion can reach it, and it is closed in finally on success or exception.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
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
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.MailboxJob2;

import java.io.IOException;
import java.util.List;

/**
 * Deletes the mailbox's folder on the server, as the user asked (Mailbox.deleteFolder): confirms
 * it is listed, then deletes its subfolders depth first and the folder itself on the server, each
 * with its local mailbox.
 */
public class CheckFolderJob extends MailboxJob2 {

    /**
     * Assigned at the start of doMailboxWork and used by deleteRemovedFolder, so that method needs
     * the store opened first.
     */
    private ImapMailStore imapStore;

    public CheckFolderJob(Mailbox mailbox) {
        super(mailbox);
    }

    @Override
    protected boolean doMailboxWork() throws LoginException, MailException, FolderException,
            StorageException, RemoteException2, ConfigException, ProtocolException2,
            BadResponseException, NoResponseException, RetryableException, PopServerException,
            PopParseException, StoreException, LoginSecurityException, IOException {
        this.imapStore = (ImapMailStore)getTransport();
        try {
            imapStore.open();
            List<MessageOptions> subFolders = imapStore.listFolders();
            if (!containsFolder(getMailbox().getSubject(), subFolders)) {
                throw new FolderException("folder not found on server", FolderException.FolderError.FOLDER_NOT_EXIST, -1);
            }

            // The single listing is reused at every level of the recursion and is not refreshed
            // after deletes.
            return deleteRemovedFolder(getMailbox().getSubject(), subFolders);
        } finally {
            this.imapStore.close();
        }
    }

    /**
     * Children are found by matching getThreadKey against name and are recursed into by their
     * getSubjectPrefix, so each child goes before its parent. For folder P, an entry with thread
     * key P and prefix C has C and C's own children deleted before P. The first failure returns
     * false at once, leaving the parent and any later siblings in place.
     */
    private boolean deleteRemovedFolder(String name, List<MessageOptions> subFolders) throws BadResponseException, NoResponseException, RetryableException {
        for (MessageOptions option : subFolders) {
            if (TextUtils2.contentEquals(option.getThreadKey(), name)) {
                if(!deleteRemovedFolder(option.getSubjectPrefix(), subFolders)) {
                    return false;
                }
            }
        }

        // The folder is deleted on the server; its local mailbox only when the server's delete
        // succeeded. A missing local mailbox still counts as success.
        if (imapStore.deleteFolder(name)) {
            Mailbox mailbox = getAccount().findMailboxByServerId(name);
            if (mailbox != null) {
                mailbox.delete();
            }
            return true;
        }

        return false;
    }

    /**
     * Matches on getSubjectPrefix, the same field used as a child's name during deletion; an empty
     * listing returns false.
     */
    private boolean containsFolder(String name, List<MessageOptions> subFolders) {
        for (MessageOptions option : subFolders) {
            if (TextUtils2.contentEquals(option.getSubjectPrefix(), name))
                return true;
        }

        return false;
    }
}
