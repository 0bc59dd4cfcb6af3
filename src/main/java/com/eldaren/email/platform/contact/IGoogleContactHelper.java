/*
 * Declares the local side of a Google contacts sync: downloaded contacts and groups arrive in one
 * commit, local group and contact changes are fetched separately, and each upload's result is
 * committed together with the request it answers.
 */
package com.eldaren.email.platform.contact;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsLocalChanges;
import com.eldaren.email.api.model.contact.GoogleContactsSyncResult;

import java.util.List;

/**
 * Bridge between the Google contacts sync and the phone's contacts provider for one account.
 */
public interface IGoogleContactHelper {
    void commitDownloadResult(List<GoogleContactsEntry> contactAdded,
            List<GoogleContactsEntry> contactDeleted,
            List<GoogleContactsEntry> groupAdded,
            List<GoogleContactsEntry> groupDeleted);

    GoogleContactsLocalChanges getLocalGroupChanges();

    GoogleContactsLocalChanges getLocalContactChanges();

    void commitUploadGroupResult(GoogleContactsLocalChanges request, GoogleContactsSyncResult result);

    void commitUploadContactResult(GoogleContactsLocalChanges request, GoogleContactsSyncResult result);
}
