/*
 * Renames or moves an IMAP folder on the server, then mirrors the change on the local mailbox.
 * doMailboxWork opens the store and asks it to rename the folder at the mailbox's current server
 * path, giving the new parent path and the new name. When the server returns a new id, that id,
 * the new display name and the new parent are stored in one unit of work. An empty id makes the
 * job report false and leaves the mailbox untouched.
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
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.MailboxJob2;

import java.io.IOException;

public class ImapUpdateJob extends MailboxJob2 {
    private final String name;
    private final String address;
    
    public ImapUpdateJob(Mailbox mailbox2, String newName, String newPathAddress) {
        super(mailbox2);
        name = newName;
        address = newPathAddress;
    }

    @Override
    protected boolean doMailboxWork() throws LoginException, MailException,
            FolderException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, BadResponseException, NoResponseException,
            RetryableException, PopServerException, PopParseException, StoreException,
            LoginSecurityException, IOException {
        boolean success = true;
        
        ImapMailStore imapStore = (ImapMailStore) getTransport();

        try {
            // open sits inside the try, so close runs even when opening fails.
            imapStore.open();

            String newID = imapStore.renameFolder(getMailbox().getSubject(), address, name);            

            if (!TextUtils2.isEmpty(newID)) {
                UnitOfWork.begin();
                try {
                    // The new server id is set first; all changes are committed together by the
                    // finally block, even if a later step throws.
                    getMailbox().setServerId(newID);

                    // The display name follows the new name, as EasSettingsJob does after a
                    // FolderUpdate.
                    if(!TextUtils2.contentEquals(getMailbox().getDisplayName(), name)) {
                        getMailbox().setDisplayName(name);
                    }

                    // The move runs only when the parent path changed, and the new parent is
                    // looked up among the account's mailboxes by its server id.
                    if(!TextUtils2.contentEquals(getMailbox().getParentServerId(), address)) {
                        getMailbox().moveTo(getAccount().findMailboxByServerId(address));
                    }
                } finally {
                    UnitOfWork.current().commit();
                }
            } else {
                success = false;
            }
        } finally {
            imapStore.close();
        }

        return success;
    }
}
