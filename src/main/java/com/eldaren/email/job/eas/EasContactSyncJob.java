/*
 * Runs an Exchange ActiveSync contact sync for one mailbox. After account, configuration and
 * permission checks, each pass may push local contact changes up, then pulls one batch of server
 * changes and applies it. The mailbox's server id carries the sync key between passes: both the
 * up-sync and the down-sync write back the key they receive before the next request is built from
 * getMailbox().toData(). One contact helper, created for the account's email address, serves the
 * up-sync, its result reporting and the application of server changes.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.model.contact.ContactLocalChange;
import com.eldaren.email.api.model.contact.EasContact;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand.SyncParams;
import com.eldaren.email.exchange.eas.itemsync.SyncStatus;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult.AddResult;
import com.eldaren.email.exchange.eas.itemsync.UpSyncResult.CollectionUpSyncResult;
import com.eldaren.email.exchange.eas.itemsync.contacts.ContactSyncResult;
import com.eldaren.email.job.AutoSyncPrecondition;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.contact.ContactUtility;
import com.eldaren.email.platform.contact.IContactHelper;
import com.eldaren.email.platform.contact.IContactHelper.ContactUpSyncResult;
import com.eldaren.email.platform.contact.IContactHelper.SyncResult;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.utils.model.AccountUtil;
import com.eldaren.email.utils.model.ContactUtils;

import java.io.IOException;
import java.util.Map.Entry;

public class EasContactSyncJob extends MailboxJob {
    /**
     * Read once at construction. It gates both the up-sync step and the handing of server changes
     * to the contact helper, even if the account setting changes while the job runs.
     */
    private final boolean upSyncEnabled;
    private IContactHelper contactHelper;

    public EasContactSyncJob(Mailbox mailbox) {
        super(mailbox);

        upSyncEnabled = getAccount().isContactSyncEnabled();
        contactHelper = ContactUtility.getInstance().getContactHelperFactory().create(getAccount().getEmailAddress());
    }

    /**
     * Returns true when there is nothing to do or when every batch finishes. Returns false when a
     * batch fails with an exception other than the three rethrown kinds. The last sync time is
     * stamped before any check, so skipped runs also update it.
     */
    @Override
    protected boolean performMailboxWork() throws BadSyncKeyException, EasStaleFolderListException, CancelException, IOException {
        getMailbox().setLastSyncTime(System.currentTimeMillis());
        if (!getAccount().isContactSyncEnabled()) {
            return true;
        }

        // Only addresses that the configuration marks debug-only go further; for any other address
        // the job reports success without syncing.
        if (!Configurations.getInstance().isDebugOnly(getAccount().getEmailAddress())) {
            return true;
        }

        if (!SecurityUtility.getInstance().isContactsPermitted() || !SecurityUtility.getInstance().isPhoneStatePermitted()) {
            LogUtils.warn(LogCategory.LOG.name(), "permission to CONTACTS is not granted");
            return true;
        }

        boolean moreAvailable = true;
        JadeEasClient client = (JadeEasClient)getClient();
        while (moreAvailable) {
            SyncParams syncParams = new SyncParams(getMailbox().toData());

            if (upSyncEnabled) {
                // The up-sync runs outside the try below, so its exceptions propagate directly
                // instead of turning into a false result.
                ContactLocalChange contactLocalChange = contactHelper.collectLocalChanges(getMailbox().getId());
                if (contactLocalChange != null && contactLocalChange.hasChanges()) {
                    CollectionUpSyncResult upSyncResult = (CollectionUpSyncResult) client.contactUpSync(syncParams,
                            contactLocalChange).getCollectionResults().get(getMailbox().getCollectionId());
                    getMailbox().setServerId(upSyncResult.getSyncKey());
                    reportUpSyncResult(upSyncResult);
                }
            }

            try {
                ContactSyncResult syncResult = client.contactSync(new SyncParams(getMailbox().toData()));

                // An unassigned mailbox forces another pass; otherwise the loop follows the
                // server's more-available marker.
                moreAvailable = getMailbox().isUnassigned() || syncResult.isMoreAvailable();
                applySyncResult(syncResult);
                // The key is stored only after the changes are applied, so a failure while
                // applying keeps the previous key.
                getMailbox().setServerId(syncResult.getSyncKey());
            } catch (Exception e) {
                // Sync-key, stale folder list and cancellation errors are rethrown to the caller;
                // anything else is logged and ends the job with false.
                if (e instanceof BadSyncKeyException) {
                    throw (BadSyncKeyException) e;
                }
                if (e instanceof EasStaleFolderListException) {
                    throw (EasStaleFolderListException) e;
                }
                if (e instanceof CancelException) {
                    throw (CancelException) e;
                }
                LogUtils.warn(LogCategory.LOG.name(), "contact sync failed: " + e);
                return false;
            }
        }

        return true;
    }

    /**
     * Turns each add result, keyed by its local change id, into a SyncResult. A success carries
     * the server-assigned id, and any other status records a failure with a null id. Only add
     * results are reported.
     */
    private void reportUpSyncResult(CollectionUpSyncResult syncResult) {
        ContactUpSyncResult contactUpSyncResult = new ContactUpSyncResult();
        for (Entry<String, AddResult> entry : syncResult.getAddResults().entrySet()) {
            String changeId = entry.getKey();
            if (entry.getValue().getStatus() == SyncStatus.SUCCESS) {
                String contact = entry.getValue().getServerId();
                contactUpSyncResult.add(new SyncResult(contact, changeId, true));
            } else {
                contactUpSyncResult.add(new SyncResult(null, changeId, false));
            }
        }

        contactHelper.applyUpSyncResult(contactUpSyncResult);
    }
    
    /**
     * Server adds and updates are always imported through ContactUtils. Deletes and responses
     * reach only the contact helper, and only when up-sync is enabled. Always returns true, and
     * the caller ignores the value.
     */
    private boolean applySyncResult(ContactSyncResult syncResult) {
        if (upSyncEnabled) {
            contactHelper.applyServerChanges(syncResult.getAdds(),
                            syncResult.getUpdates(),
                            syncResult.getDeletes(),
                            syncResult.getResponses());
        }

        for (EasContact contact : syncResult.getAdds()) {
            ContactUtils.importEasContact(contact);
        }
        for (EasContact contact : syncResult.getUpdates()) {
            ContactUtils.importEasContact(contact);
        }
        return true;
    }

    /**
     * Checks run in order. A disabled account or a non-zero security hold blocks the job. A
     * priority at or above UI then runs regardless of throttling. Otherwise a throttled account is
     * skipped and the auto-sync precondition decides.
     */
    @Override
    public boolean shouldRun() {
        if (getAccount().isDisabled()) {
            return false;
        } else if (getAccount().getSecurityHold() != 0) {
            return false;
        } else if (getPriority().getValue() >= Priority.UI.getValue()) {
            return true;
        } else if (AccountUtil.isThrottled(getAccount())) {
            return false;
        } else {
            return new AutoSyncPrecondition(getAccount()).isSatisfied();
        }
    }
}
