/*
 * Syncs contacts for one mailbox over EAS. The work runs at UI priority or higher, or when the
 * mailbox has sync enabled. When the account syncs contacts, security and platform checks decide
 * whether to continue, and persistState is turned on. In that mode each pass first uploads pending
 * local batch operations from the SyncStateStore and records their results. Every pass then
 * downloads contact changes, saves them to the store when persistState is set, indexes changed and
 * added contacts, and stores the new sync key. The loop repeats while the key is initial or the
 * server reports more data.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.contact.gdata.BatchOperations;
import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.contacts.ContactsProvider;
import com.eldaren.email.platform.contacts.SyncStateStore;
import com.eldaren.email.platform.contacts.SyncStateStore.SyncStateBatch;
import com.eldaren.email.platform.contacts.SyncStateStore.SyncStateEntry;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.eas.sync.contact.ContactSyncResult;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResponse;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResult;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.mailutil.MessageIndexer;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MailboxSyncJob extends MailboxJob2 {
    private final AccountStatusChecker condition = new AccountStatusChecker(getAccount());
    /**
     * The store is looked up once in the constructor, keyed by the account's email address.
     */
    private SyncStateStore stateStore;
    /**
     * Set at the start of each run: it is true only when the account syncs contacts and every
     * check passed.
     */
    private boolean persistState;

    public MailboxSyncJob(Mailbox mailbox) {
        super(mailbox);
        stateStore = ContactsProvider.getInstance().getStores().getStore(getAccount()
                .getEmailAddress());
    }

    @Override
    protected boolean doMailboxWork() throws EasStatusException, EasParseException,
            StoreException, UnsupportedEncodingException {
        // The sync time is set before any check, so a run that skips the work still updates it.
        getMailbox().setSyncTime(System.currentTimeMillis());
        // UI priority or higher bypasses the mailbox's sync-enabled setting. Otherwise a disabled
        // mailbox makes the job return true without syncing.
        if (getPriority().getValue() >= TaskPriority.UI.getValue() || getMailbox().isSyncEnabled()) {
            if (getAccount().isSyncContacts()) {
                // The job returns true without syncing unless a policy is enforced and the
                // certificate store is ready.
                if (!isSyncAllowed()) {
                    return true;
                }

                // Below UI priority, a push account that the platform won't sync, or whose contact
                // auto sync is off, is skipped. UI-priority runs bypass this check.
                if (getPriority().getValue() < TaskPriority.UI.getValue() &&
                        (!PlatformServices.getInstance().canSyncAccount(getAccount()) ||
                                !getAccount().isContactAutoSync())) {
                    return true;
                }

                persistState = true;
            } else {
                // Without contact sync, passes still download and index contacts, but nothing is
                // uploaded or saved to the state store.
                persistState = false;
            }

            EasClient api = (EasClient) getTransport();
            boolean hasMore = true;

            while (hasMore) {
                MailboxParams params = new MailboxParams(getMailbox().toEntity());
                // Uploads are skipped while the key is initial, so local changes wait until the
                // first download has set a real key.
                if (persistState && !getMailbox().isSyncKeyInitial()) {
                    BatchOperations batchOperations = stateStore.load(getMailbox().getId2());
                    if ((batchOperations != null) && batchOperations.hasOperations()) {
                        ItemOperationResponse itemOperationResponse =
                                api.upSyncContacts(params, batchOperations).getResponses()
                                        .get(getMailbox().getSubject());

                        // The key from the upload response is stored before the download, so the
                        // download request that follows is built with it.
                        getMailbox().setSyncKey(itemOperationResponse.getSyncKey());
                        storeItemResults(itemOperationResponse, batchOperations);
                    }
                }

                try {
                    ContactSyncResult
                            contactSyncResult = api.syncContacts(new MailboxParams(
                            getMailbox().toEntity()));
                    // This is computed before the new key is stored, so a pass made with an
                    // initial key always leads to another pass.
                    hasMore = getMailbox().isSyncKeyInitial() || contactSyncResult.hasMoreData();
                    applyContactResult(contactSyncResult);
                    getMailbox().setSyncKey(contactSyncResult.getSyncKey());
                } catch (Exception e) {
                    return false;
                }

            }

            return true;
        }

        return true;
    }

    private boolean isSyncAllowed() {
        return SecurityFacade.getInstance().isPolicyEnforced()
                && SecurityFacade.getInstance().isCertificateStoreReady();
    }

    /**
     * Writes one entry per item result. A successful item records the server id it was given as
     * the etag, with true. Any other status records a null etag with false. Each replayed update and
     * deletion gets an entry too, with a null etag: the server reports only those that failed, so a
     * missing status counts as success. All entries are saved in a single call.
     */
    private void storeItemResults(ItemOperationResponse response, BatchOperations operations) {
        SyncStateBatch batch = new SyncStateBatch();
        for (Map.Entry<String, ItemOperationResult> entry : response.getResults().entrySet()) {
            String serverId = entry.getKey();
            if (entry.getValue().getStatus() == ItemStatus.SUCCESS) {
                String etag = entry.getValue().getServerId();
                batch.add(new SyncStateEntry(etag, serverId, true));
                continue;
            }
            batch.add(new SyncStateEntry(null, serverId, false));
        }
        for (ContactEntry contact : operations.getUpdates()) {
            ItemStatus status = response.getChangeStatuses().get(contact.getEntryId());
            batch.add(new SyncStateEntry(null, contact.getEntryId(), status == null || status == ItemStatus.SUCCESS));
        }
        for (ContactEntry contact : operations.getDeletions()) {
            ItemStatus status = response.getDeleteStatuses().get(contact.getEntryId());
            batch.add(new SyncStateEntry(null, contact.getEntryId(), status == null || status == ItemStatus.SUCCESS));
        }

        stateStore.save(batch);
    }

    /**
     * Changed, added and deleted contacts are saved only when persistState is set. Indexing covers
     * only changed and added contacts. The method always returns true, and the caller ignores the
     * result.
     */
    private boolean applyContactResult(ContactSyncResult contactSyncResult) {
        if (persistState) {
            stateStore.saveContacts(contactSyncResult.getChangedContacts(),
                    contactSyncResult.getAddedContacts(),
                    contactSyncResult.getDeletedIds(),
                    contactSyncResult.isCategoriesSeen());
        }

        for (ContactEntry contact : contactSyncResult.getChangedContacts()) {
            MessageIndexer.indexContact(contact);
        }

        for (ContactEntry contact : contactSyncResult.getAddedContacts()) {
            MessageIndexer.indexContact(contact);
        }

        return true;
    }

    @Override protected boolean isRunnable() {
        return condition.needsSync();
    }

    @Override protected boolean isRunnableNow() {
        // The base class check runs first. The local-account check decides only when the base
        // class allows the job to run.
        return super.isRunnableNow() ? condition.isNotLocalAccount() : false;
    }
}
