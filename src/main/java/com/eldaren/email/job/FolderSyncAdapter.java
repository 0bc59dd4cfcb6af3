/*
 * Applies an EAS folder-sync result to an account's mailboxes. handleFolderSyncResult sorts the
 * result into a SyncContent: added folders become remote changes, updated folders become
 * conflicts, and deleted ids that match a local mailbox become local changes. applyMailboxContent
 * then handles those groups in that order and ends with ensureDefaultMailboxes. Folders get
 * numeric types from mapFolderType and position bits from applyFlags.
 */
package com.eldaren.email.job;

import android.text.TextUtils;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.exchange.eas.foldersync.Folder;
import com.eldaren.email.exchange.eas.foldersync.FolderSyncResult;
import com.eldaren.email.exchange.eas.foldersync.FolderType;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.protocol.data.MailboxData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FolderSyncAdapter {
    private Account account;

    public FolderSyncAdapter(Account account) {
        this.account = account;
    }

    /**
     * Local changes only refresh the matching mailbox. Remote changes are converted and added in
     * one batch, and conflicts update existing mailboxes found by server id.
     */
    public void applyMailboxContent(SyncContent<MailboxData> mailboxContent) {
        for(MailboxData data : mailboxContent.getLocalChanges()) {
            Mailbox mailbox = account.findMailboxByName(data.getServerId());
            if(mailbox != null) {
                mailbox.refresh();
            }
        }

        List<MailboxData> mailboxList = mailboxContent.getRemoteChanges();
        List<Mailbox> newMailboxList = new ArrayList<>(mailboxList.size());
        boolean imapEntity;
        for(MailboxData data : mailboxList) {
            // With notifications on, a new folder whose type is in Account.imapFolderTypes makes
            // the existing mailbox of that type get setVersion(1) before the new one is added.
            if (account.isNotificationEnabled()) {
                imapEntity = false;
                for (int type : Account.imapFolderTypes) {
                    if (data.getType().intValue() == type) {
                        imapEntity = true;
                        break;
                    }
                }

                if (imapEntity) {
                    Mailbox oldEntity = account.findMailboxByType(data.getType().intValue());
                    if (oldEntity != null) {
                        oldEntity.setVersion(1);
                    }
                }
            }

            applyFlags(data);
            // Only types 0, 5, 65 and 66 become visible, per isSyncFolderType.
            data.setVisible(isSyncFolderType(data.getType().intValue()));
            // Type 65, which mapFolderType gives calendar folders, takes the account's max message
            // size as flags; every other type takes the sync interval.
            if(data.getType().intValue() == 65) {
                data.setFlags(account.getMaxMessageSize());
            } else {
                data.setFlags(account.getSyncInterval());
            }
            newMailboxList.add(Mailbox.fromData(data));
        }

        // With push enabled and no subscribed mailbox of type 66, a contacts folder is
        // synthesized.
        if(account.isPushEnabled()) {
            boolean hasContact = false;
            if(account.getSubscribedMailboxes().size() > 0) {
                Iterator<Mailbox> it = account.getSubscribedMailboxes().iterator();
                while(it.hasNext()) {
                    Mailbox mailbox = it.next();
                    if(mailbox.getType() == 66) {
                        hasContact = true;
                        break;
                    }
                }
            }

            if(!hasContact) {
                // The synthesized folder gets type 66 and sync disabled (66 is not below 64), and
                // it skips the visibility and flags steps above.
                MailboxData data = toMailboxData(new Folder("GoogleContact", null, "GoogleContact",
                        FolderType.CONTACTS_TYPE));
                applyFlags(data);
                newMailboxList.add(Mailbox.fromData(data));
            }
        }

        // All new mailboxes, including a synthesized one, are added in a single call.
        account.addMailboxes(newMailboxList);

        List<MailboxData> conflictFolders = mailboxContent.getConflicts();
        for(MailboxData mailboxData : conflictFolders) {
            // Conflicts whose server id has no local mailbox are skipped.
            Mailbox mailbox = account.findMailboxByName(mailboxData.getServerId());
            if(mailbox != null) {
                updateMailbox(mailboxData, mailbox);
            }
        }

        account.ensureDefaultMailboxes();
    }

    /**
     * Deleted ids without a local mailbox are dropped before applyMailboxContent runs.
     */
    public void handleFolderSyncResult(FolderSyncResult result) {
        SyncContent<MailboxData> mailboxContent = new SyncContent<MailboxData>();
        List<Folder> newFolders = result.getAddedFolders();
        for(Folder folder : newFolders) {
            MailboxData mailboxData = toMailboxData(folder);
            mailboxContent.addRemoteChange(mailboxData);
        }

        List<Folder> updateFolders = result.getUpdatedFolders();
        for(Folder folder : updateFolders) {
            MailboxData mailboxData = toMailboxData(folder);
            mailboxContent.addConflict(mailboxData);
        }

        List<String> deletedFolders = result.getDeletedIds();
        for(String serverId : deletedFolders) {
            Mailbox mailbox = account.findMailboxByName(serverId);
            if(mailbox != null) {
                mailboxContent.addLocalChange(mailbox.toData());
            }
        }

        applyMailboxContent(mailboxContent);
    }

    private MailboxData toMailboxData(Folder folder) {
        int type = mapFolderType(folder);
        // Sync is enabled for types below 64 except 4. For example, inbox 0 gives true, outbox 4
        // gives false and contacts 66 gives false.
        boolean displayable = type < 64 && type != 4;

        MailboxData mailboxData = new MailboxData();
        mailboxData.setServerId(folder.getServerId());
        mailboxData.setType(type);
        mailboxData.setParentId(folder.getParentId());
        mailboxData.setLastSyncTime(-1l);
        mailboxData.setName(folder.getDisplayName());
        mailboxData.setSyncEnabled(displayable);

        return mailboxData;
    }

    /**
     * Decides visibility in applyMailboxContent; every other type is hidden.
     */
    private boolean isSyncFolderType(int type) {
        boolean syncAble;
        switch (type) {
            case 0:
            case 5:
            case 66:
            case 65:
                syncAble = true;
                break;
            default:
                syncAble = false;
        }
        return syncAble;
    }

    /**
     * User and system variants of contacts, calendar and tasks share one type, and every folder
     * type not listed maps to 1.
     */
    private int mapFolderType(Folder folder) {
        switch (folder.getType()) {
            case SENT_TYPE:
                return 5;
            case DRAFTS_TYPE:
                return 3;
            case OUTBOX_TYPE:
                return 4;
            case DELETED_TYPE:
                return 6;
            case INBOX_TYPE:
                return 0;
            case CONTACTS_TYPE:
            case USER_CONTACT_TYPE:
                return 66;
            case USER_CALENDAR_TYPE:
            case CALENDAR_TYPE:
                return 65;
            case TASKS_TYPE:
            case USER_TASKS_TYPE:
                return 67;
            case USER_GENERIC_TYPE:
                return 69;
            default:
                return 1;
        }
    }

    /**
     * Only fields present in the data change the mailbox: the type when it differs, the parent
     * when its server id differs, and the name, sync flag and count when they are non-empty or
     * non-null.
     */
    private void updateMailbox(MailboxData mailboxData, Mailbox mailbox) {
        boolean imapEntity = false;
        // Same notification handling as for new folders, after which the new type is stored
        // through setVersion.
        if (mailboxData.getType() != null && mailboxData.getType().intValue() != mailbox.getType()) {
            if(account.isNotificationEnabled()) {
                for (int type : Account.imapFolderTypes) {
                    if (mailboxData.getType().intValue() == type) {
                        imapEntity = true;
                        break;
                    }
                }

                if (imapEntity) {
                    Mailbox oldEntity = account.findMailboxByType(mailboxData.getType().intValue());
                    if (oldEntity != null) {
                        oldEntity.setVersion(1);
                    }
                }
            }
            mailbox.setVersion(mailboxData.getType().intValue());
        }

        final Mailbox parentMailbox = mailbox.getParent();
        final String parentMailboxServerId = parentMailbox == null ? null : parentMailbox.getServerId();
        // TextUtils.equals treats two nulls as equal, so a top-level mailbox with no parent id
        // stays put.
        if (!TextUtils.equals(mailboxData.getParentId(), parentMailboxServerId)) {
            Mailbox newMailbox = account.findMailboxByName(mailboxData.getParentId());
            mailbox.moveTo(newMailbox);
        }
        // An empty or null name keeps the current one.
        if (!TextUtils.isEmpty(mailboxData.getName())) {
            mailbox.setKey(mailboxData.getName());
        }

        if (mailboxData.getSyncEnabled() != null) {
            mailbox.setSyncEnabled(mailboxData.getSyncEnabled().booleanValue());
        }

        if (mailboxData.getTotalCount() != null) {
            mailbox.setSyncCount(mailboxData.getTotalCount().intValue());
        }
    }

    /**
     * Builds the position from the type, with a null type read as -1, and writes it back only when
     * at least one bit is applied.
     */
    public void applyFlags(MailboxData data) {
        int type = ModelConstants.firstNonNull(data.getType(), Integer.valueOf(-1)).intValue();
        int position = type;
        // Types other than 2 and at most 64 get 0x48 ORed in. For example, type 5 becomes 77 and
        // type 0 becomes 72.
        if (type != 2 && type <= 64) {
            position |= 0x48;
            data.setPosition(position);
        }
        // No-unread types also get 0x10, so 77 would become 93. Types 2 and above 64 that are not
        // no-unread keep their position unset.
        if(MailboxUtils.isNoUnreadType(data.getType().intValue())) {
            position |= 0x10;
            data.setPosition(position);
        }
    }
}
