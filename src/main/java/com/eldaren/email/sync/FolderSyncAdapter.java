/*
 * Turns a folder hierarchy result from the server into local mailbox changes for one account. Each
 * folder entry becomes a MessageOptions whose subject prefix holds the server id, importance the
 * local type code, thread key the parent id and body charset the display name. syncHierarchy puts
 * added folders in the ChangeBuffer's deleted list, updated ones in its updated list, and local
 * mailboxes of removed ids in its inserted list. applyFolderChanges reads the lists in that same
 * sense, then lets the account add missing default types.
 */
package com.eldaren.email.sync;

import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.eas.foldersync.model.FolderEntry;
import com.eldaren.email.eas.foldersync.model.FolderSyncResult;
import com.eldaren.email.eas.foldersync.model.FolderType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.send.dto.MessageOptions;

import java.util.ArrayList;
import java.util.List;

public class FolderSyncAdapter {
    private static String TAG = "FolderSyncAdapter";

    private Account2 account;

    public FolderSyncAdapter(Account2 account) {
        this.account = account;
    }

    public void applyFolderChanges(ChangeBuffer<MessageOptions> changes) {

        // Any mailbox of type 9 is deleted on every apply, including a single-folder syncFolder.
        Mailbox backupMailbox = account.findMailboxByType(9);
        if (backupMailbox != null) {
            backupMailbox.delete();
        }
        deleteMailboxes(changes.getInserted());
        updateMailboxes(changes.getUpdated());
        updateLocalFolders(changes.getDeleted());

        account.addMissingTypes();
    }

    /**
     * Creates a mailbox for each entry. When the entry's type is one of the account's default
     * types, a mailbox already holding that type is deleted if it has a server id, or else set to
     * type 1, the code getFolderType gives unlisted folders.
     */
    private void updateLocalFolders(List<MessageOptions> inserted) {
        List<Mailbox> added = new ArrayList<Mailbox>(inserted.size());
        for (MessageOptions change : inserted) {
            // The inner loop only tests membership and stops at the first matching default type.
            for (int type : account.getDefaultTypes()) {
                if (change.getImportance() != type) {
                    continue;
                }
                Mailbox existing = account.findMailboxByType(change.getImportance());
                if (existing != null) {
                    if (!existing.isServerIdEmpty()) {
                        existing.delete();
                    } else {
                        existing.setType(1);
                    }
                }
                break;
            }
            // Read receipt carries whether the account enables this type; setFolderType then fills
            // the retry count with a sync window.
            change.setReadReceipt(account.isTypeEnabled(change.getImportance()));
            setFolderType(change);

            added.add(Mailbox.createFromOptions(change));
        }

        // Only for Gmail accounts without a contacts folder: an extra GoogleContact folder of
        // CONTACTS_TYPE is added.
        if (account.isGmail()) {
            if (account.findContactsFolder() == null) {
                added.add(Mailbox.createFromOptions(convertToChange(new FolderEntry("GoogleContact", null, "GoogleContact", FolderType.CONTACTS_TYPE))));
            }
        }

        this.account.addNewMailboxes(added);
    }

    /**
     * A server id with no local mailbox is logged and skipped. A change that moves a mailbox to a
     * different default type first deletes the mailbox holding that type if it has a server id, or
     * sets it to type 1, before the options are applied.
     */
    private void updateMailboxes(List<MessageOptions> updated) {
        for (MessageOptions change : updated) {
            Mailbox local = account.findMailboxByServerId(change.getSubjectPrefix());

            if (local == null) {
                Logger2.error(TAG, "not find the local mailbox when update mailbox(serverId:%s, parentServerId:%s)",
                              change.getSubjectPrefix(), change.getThreadKey());
                continue;
            }
            // Importance is an Integer, so a null type skips the type logic and only applyOptions
            // runs.
            if (change.getImportance() != null) {
                if (change.getImportance() != local.getType()) {
                    for (int type : account.getDefaultTypes()) {
                        if (change.getImportance() != type) {
                            continue;
                        }

                        Mailbox existing = account.findMailboxByType(type);
                        if (existing != null) {
                            if (!existing.isServerIdEmpty()) {
                                existing.delete();
                                break;
                            }
                            existing.setType(1);
                        }
                        break;
                    }
                }
            }
            local.applyOptions(change);
        }
    }

    private void deleteMailboxes(List<MessageOptions> deleted) {
        for (MessageOptions change : deleted) {
            Mailbox local = account.findMailboxByServerId(change.getSubjectPrefix());
            if (local != null) {
                Logger2.debug(TAG, "soft delete mailbox: %s(%s)", local.getDisplayName(), local.getSubject());
                local.delete();
            }
        }
    }

    /**
     * Example: a CALENDAR_TYPE folder maps to 81 and gets the account's calendar sync window;
     * TASKS_TYPE maps to 83 and gets Defaults.DEFAULT_RETRY; INBOX_TYPE (0) gets the mail sync
     * window.
     */
    private void setFolderType(MessageOptions change) {
        switch (change.getImportance()) {
            case 65:
            case 81:
                change.setRetryCount(Integer.valueOf(account.getCalendarSyncWindow()));
                break;
            case 67:
            case 83:
                change.setRetryCount(Defaults.DEFAULT_RETRY);
                break;
            default:
                change.setRetryCount(Integer.valueOf(account.getSyncWindow()));
        }
    }

    public void syncHierarchy(FolderSyncResult result) {
        ChangeBuffer<MessageOptions> syncMailboxes = new ChangeBuffer<MessageOptions>();
        for (FolderEntry added : result.getAddedFolders()) {
            syncMailboxes.addDeleted(convertToChange(added));
        }
        for (FolderEntry updated : result.getUpdatedFolders()) {
            syncMailboxes.addUpdated(convertToChange(updated));
        }

        // Removed server ids with no local mailbox are dropped, as there is nothing to delete.
        for (String id : result.getDeletedFolderIds()) {
            Mailbox mailbox = account.findMailboxByServerId(id);
            if (mailbox != null) {
                syncMailboxes.addInserted(mailbox.toEntity());
            }
        }

        applyFolderChanges(syncMailboxes);
    }

    /**
     * The one entry goes into the deleted list, which applyFolderChanges treats as folders to
     * create.
     */
    public void syncFolder(FolderEntry entry) {
        ChangeBuffer<MessageOptions> syncFolder = new ChangeBuffer<MessageOptions>();
        syncFolder.addDeleted(convertToChange(entry));
        applyFolderChanges(syncFolder);
    }

    private MessageOptions convertToChange(FolderEntry folder) {
        int type = getFolderType(folder);
        MessageOptions change = new MessageOptions();
        change.setSubjectPrefix(folder.getServerId());
        change.setImportance(Integer.valueOf(type));
        change.setThreadKey(folder.getParentId());
        change.setScheduledTime(Long.valueOf(-1L));
        change.setBodyCharset(folder.getDisplayName());
        return change;
    }

    /**
     * Maps each server FolderType to a local type code; UNKNOWN has its own code 69, while any
     * type not listed falls back to 1.
     */
    private int getFolderType(FolderEntry folder) {
        int val;
        switch (folder.getType()) {
            case INBOX_TYPE:
                val = 0;
                break;
            case DRAFTS_TYPE:
                val = 3;
                break;
            case OUTBOX_TYPE:
                val = 4;
                break;
            case SENT_TYPE:
                val = 5;
                break;
            case DELETED_TYPE:
                val = 6;
                break;
            case CONTACTS_TYPE:
                val = 82;
                break;
            case CALENDAR_TYPE:
                val = 81;
                break;
            case USER_CALENDAR_TYPE:
                val = 65;
                break;
            case TASKS_TYPE:
                val = 83;
                break;
            case USER_TASKS_TYPE:
                val = 67;
                break;
            case UNKNOWN:
                val = 69;
                break;
            case USER_GENERIC_TYPE:
                val = 10;
                break;
            case RECIPIENT_INFORMATION_CACHE_TYPE:
                val = 72;
                break;
            case NOTES_TYPE:
                val = 84;
                break;
            case USER_NOTES_TYPE:
                val = 70;
                break;
            case JOURNAL_TYPE:
                val = 85;
                break;
            case USER_JOURNAL_TYPE:
                val = 71;
                break;
            case USER_CONTACT_TYPE:
                val = 66;
                break;
            default:
                val = 1;
                break;
        }
        return val;
    }
}
