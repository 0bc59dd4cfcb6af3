/*
 * Runs one Google contacts sync for a mailbox. It first checks that contact sync is enabled, that
 * permissions are granted and that the stored scope setting includes contact read. It then
 * downloads group changes and contact changes and applies them locally. When the account had
 * contact sync enabled at construction, it also uploads local group and contact changes. The
 * mailbox's last sync time is the incremental starting point and is advanced to the contacts
 * result's timestamp, and any exception during download, apply or upload ends the job with false.
 */
package com.eldaren.email.job.google;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsLocalChanges;
import com.eldaren.email.api.model.contact.GoogleContactsSyncResult;
import com.eldaren.email.google.GoogleContactsClient;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.OAuthLoginRequiredException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.oauth.OAuthHelper;
import com.eldaren.email.platform.contact.ContactUtility;
import com.eldaren.email.platform.contact.IGoogleContactHelper;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.utils.model.ContactUtils;

public class GoogleContactsSyncJob extends MailboxJob {
    private static String logTag = GoogleContactsSyncJob.class.getSimpleName();

    /**
     * Field initializers run after super(mailbox) returns, so getAccount() is usable here. The
     * value stays fixed for the job and gates both remote-change application and upload.
     */
    private final boolean hasContactScope = getAccount().isContactSyncEnabled();

    private GoogleContactsClient contactsClient;

    private IGoogleContactHelper contactHelper;

    public GoogleContactsSyncJob(Mailbox mailbox) {
        super(mailbox);

        OAuthHelper oAuthHelper = mailbox.getAccount2().getAuthenticator().getOAuthHelper();
        contactsClient = new GoogleContactsClient(oAuthHelper);
        contactHelper = ContactUtility.getInstance().getContactHelper()
                .getGoogleContactHelper(getAccount().getAccountId());
    }

    @Override
    protected boolean performMailboxWork() {
        boolean isSuccess = false;

        if (LogUtils.DEBUG) {
            LogUtils.debug(logTag, "Start sync google contacts");
        }

        // A non-positive last sync time is raised to 1 before any early return below, so the
        // mailbox keeps a positive time from here on.
        if (getMailbox().getLastSyncTime() <= 0) {
            getMailbox().setLastSyncTime(1L);
        }

        if (!getAccount().isContactSyncEnabled()
                || !Configurations.getInstance().isDebugOnly(getAccount().getAccountId())) {
            return true;
        }

        if (!SecurityUtility.getInstance().isContactsPermitted()
                || !SecurityUtility.getInstance().isPhoneStatePermitted()) {
            LogUtils.warn(LogCategory.LOG.name(), "permission to CONTACTS is not granted");
            return false;
        }

        // Example: a setting of 5 (binary 101) has bit 1 set and the sync goes on. A setting of 6
        // (binary 110), or of -1, takes the re-authentication path and returns false.
        int what = Configurations.getInstance().getIntSetting(getAccount().getAccountId());

        // Bit 1 stands for the contact read scope
        if (what == -1 || (what & 1) == 0) {
            if (LogUtils.DEBUG) {
                LogUtils.debug(logTag, "No google contact read permission, should do re-auth");
            }

            if (getAccount().isContactSyncEnabled()) {
                // The missing scope is reported through handleCommandFailure as an
                // OAuthLoginRequiredException before the job returns false.
                OAuthLoginRequiredException oauthLoginRequired = new OAuthLoginRequiredException(
                        "no contact read scope", getAccount(), 3);
                handleCommandFailure(oauthLoginRequired);
            }

            return false;
        }

        try {
            // Groups are fetched before contacts because applyContactsResult needs both results.
            // Either result reporting isMoreAvailable() as false ends the job with false before
            // anything is applied.
            GoogleContactsSyncResult syncGroupResults;
            if (getMailbox().getLastSyncTime() != null && getMailbox().getLastSyncTime() > 0) {
                syncGroupResults = contactsClient.syncGroups(getMailbox().getLastSyncTime());
            } else {
                syncGroupResults = contactsClient.syncGroups();
            }

            if (!syncGroupResults.isMoreAvailable()) {
                LogUtils.error(logTag, "Sync google groups failed!");
                return false;
            }

            GoogleContactsSyncResult syncContactsResults;
            if (getMailbox().getLastSyncTime() > 0) {
                syncContactsResults = contactsClient.syncContacts(getMailbox().getLastSyncTime());
            } else {
                syncContactsResults = contactsClient.syncContacts();
            }

            if (!syncContactsResults.isMoreAvailable()) {
                LogUtils.error(logTag, "Sync google contacts failed!");
                return false;
            }

            // Results are applied before the time is advanced, so if applying throws, the catch
            // returns false and the next run asks again from the same last sync time. A timestamp
            // of zero or less leaves the stored time unchanged.
            applyContactsResult(syncContactsResults, syncGroupResults);

            long timeStamp = syncContactsResults.getTimestamp();
            if (timeStamp > 0) {
                getMailbox().setLastSyncTime(timeStamp);
            }

            if (hasContactScope) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(logTag, "Start to upload local changes");
                }

                // Upload contact groups
                GoogleContactsLocalChanges groupChanges = contactHelper.getGroupChanges();
                GoogleContactsSyncResult uploadGroupResult = contactsClient
                        .uploadGroups(groupChanges);
                // markGroupsUploaded gets both the changes that were sent and the server's result
                // for them; groups are uploaded and marked first, then contacts the same way.
                contactHelper.markGroupsUploaded(groupChanges, uploadGroupResult);

                // Upload contacts
                GoogleContactsLocalChanges contactChanges = contactHelper.getContactChanges();
                GoogleContactsSyncResult uploadContactResult = contactsClient
                        .uploadContacts(contactChanges);
                contactHelper.markContactsUploaded(contactChanges, uploadContactResult);
            }
        } catch (Exception e) {
            LogUtils.log(logTag, e, "Google contacts sync job failed. Exception : %s", e.toString());
            return false;
        }

        if (LogUtils.DEBUG) {
            LogUtils.debug(logTag, "Finish sync google contacts");
        }

        isSuccess = true;
        return isSuccess;
    }

    /**
     * Remote adds and deletes for contacts and groups reach the helper only when hasContactScope
     * is true, while each added contact is passed to ContactUtils.importGoogleContact in every
     * case.
     */
    private void applyContactsResult(GoogleContactsSyncResult googleContacts,
            GoogleContactsSyncResult googleGroups) {
        if (hasContactScope) {
            contactHelper
                    .applyRemoteChanges(googleContacts.getAdded(), googleContacts.getDeleted(),
                            googleGroups.getAdded(), googleGroups.getDeleted());
        }

        for (GoogleContactsEntry contact : googleContacts.getAdded()) {
            ContactUtils.importGoogleContact(contact);
        }

    }
}
