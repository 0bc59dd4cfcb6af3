/*
 * Runs one Google contacts sync for a mailbox. It downloads groups and then contacts since the
 * mailbox's sync time, hands both to the local sync target, indexes each contact and advances the
 * sync time. When contact sync was on at construction, it also uploads local group and contact
 * changes. Work starts only if the account syncs contacts, the platform allows it, the security
 * policy is enforced with the certificate store ready, and the contacts flags carry the read bit.
 * A missing read bit records a SyncException with code 3, and any exception during download or
 * upload is logged and returns false.
 */
package com.eldaren.email.sync.google;

import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.PageInfo;
import com.eldaren.email.contact.gdata.SyncState;
import com.eldaren.email.google.GoogleContactsClient;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.MessageIndexer;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.contacts.ContactSyncTarget;
import com.eldaren.email.platform.contacts.ContactsProvider;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.SyncException;

public class GoogleContactsSyncJob extends MailboxJob2 {
    private static String TAG = "GoogleContactsSyncJob";
    /**
     * Field initializers run after the superclass constructor, so getAccount is usable here. The
     * value is read once per job and gates both the local commit of downloaded data and the upload
     * phase.
     */
    private final boolean uploadEnabled = getAccount().isSyncContacts();
    private ContactSyncTarget contactsStore;
    private GoogleContactsClient contactsClient;
    public GoogleContactsSyncJob(Mailbox mailbox) {
        super(mailbox);
        // The contacts client uses the auth info built with true, and the sync target is looked up
        // by the account's email address.
        AccountConfig config = mailbox.getAccount().getHostAuth().buildAuthInfo(true);
        contactsClient = new GoogleContactsClient(config);
        contactsStore = ContactsProvider.getInstance().getContactsAdapter().getSyncTarget
                (getAccount().getEmailAddress());
    }

    @Override
    protected boolean doMailboxWork() {
        if (Logger2.verboseEnabled) {
            Logger2.debug(TAG, "Start sync google contacts");
        }

        // A stored 0 or negative time becomes 1, so the download calls below receive a positive
        // since-time, for example 1 instead of 0.
        if (getMailbox().getSyncTime() <= 0) {
            getMailbox().setSyncTime(1);
        }

        // With contact sync off or not allowed, the job reports success without touching contacts.
        if (getAccount().isSyncContacts() && PlatformServices.getInstance().isContactsSyncAllowed(getAccount())) {
            if (SecurityFacade.getInstance().isPolicyEnforced() && SecurityFacade.getInstance().isCertificateStoreReady()) {
                int contactFlag  = PlatformServices.getInstance().getContactsFlags(getAccount().getEmailAddress());
                // bit 1 of the flags marks the contact read permission
                if (contactFlag != -1 && ((contactFlag & 1) != 0)) {
                    try {
                        SyncState groups;
                        if (getMailbox().getSyncTime() > 0) {
                            groups = contactsClient.downloadGroups(getMailbox().getSyncTime());
                        } else {
                            groups = contactsClient.downloadGroups();
                        }
                        // Groups are validated before contacts are requested; an invalid group
                        // result returns false with the sync time unchanged.
                        if (!groups.isValid()) {
                            Logger2.warn(TAG, "Sync google groups failed!");
                            return false;
                        }
                        SyncState contacts;
                        if (getMailbox().getSyncTime() > 0) {
                            contacts = contactsClient.downloadContacts(getMailbox().getSyncTime());
                        } else {
                            contacts = contactsClient.downloadContacts();
                        }
                        if (!contacts.isValid()) {
                            Logger2.warn(TAG, "Sync google contacts failed!");
                            return false;
                        }
                        applyRemoteChanges(contacts, groups);
                        // The sync time advances only after the remote changes are applied and
                        // only for a positive timestamp. A 0 keeps the old time, so the next run
                        // asks for the same window again.
                        long timeStamp = contacts.getUpdatedTimeMillis();
                        if (timeStamp > 0) {
                            getMailbox().setSyncTime(timeStamp);
                        }
                        if (uploadEnabled) {
                            if (Logger2.verboseEnabled) {
                                Logger2.debug(TAG, "Start to upload local changes");
                            }
                            // Groups upload before contacts, and each upload result is committed
                            // together with the page it was built from.
                            PageInfo pageInfo  = contactsStore.getGroupChanges();
                            SyncState uploadGroups = contactsClient.uploadGroups(pageInfo);
                            contactsStore.commitGroupUploadResult(pageInfo, uploadGroups);
                            PageInfo deleteContacts = contactsStore.getContactChanges();
                            SyncState deletedGroups = contactsClient.uploadContacts(deleteContacts);
                            contactsStore.commitContactUploadResult(deleteContacts, deletedGroups);
                        }
                    } catch (Exception e) {
                        // A failure during upload still returns false even though the sync time
                        // was already advanced above.
                        Logger2.info(TAG, e, "Google contacts sync job failed. Exception : %s", e.toString());
                        return false;
                    }

                    if (Logger2.verboseEnabled) {
                        Logger2.debug(TAG, "Finish sync google contacts");
                    }

                    return true;
                } else {
                    if (Logger2.verboseEnabled) {
                        Logger2.debug(TAG, "No google contact read permission, should do re-auth");
                    }
                    if (getAccount().isSyncContacts()) {
                        setException(new SyncException("no contact read scope", getAccount(), 3));
                    }

                    return false;
                }
            } else {
                // This branch covers a policy that is not enforced or a certificate store that is
                // not ready; no SyncException is recorded here.
                Logger2.error(Logger2.LogCategory.LOG.name(), "permission to CONTACTS is not granted");
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The local commit of contacts and groups depends on uploadEnabled, but each downloaded
     * contact is always indexed. Groups are only committed, never indexed.
     */
    private void applyRemoteChanges(SyncState contacts, SyncState groups) {
        if (uploadEnabled) {
            contactsStore.commitDownloadResult(contacts.getEntries(), contacts.getLinks(), groups.getEntries(), groups.getLinks());
        }
        for (ContactEntry2 entry : contacts.getEntries()) {
            MessageIndexer.indexContact(entry);
        }
    }
}
