package com.eldaren.email.platform.contacts;

import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.PageInfo;
import com.eldaren.email.contact.gdata.SyncState;

import java.util.List;

/**
 * The local side of the Google contacts sync for one account: takes downloaded groups and
 * contacts, and hands out local changes for upload together with the upload results.
 */
public interface ContactSyncTarget {
    void commitDownloadResult(List<ContactEntry2> contactUpserts, List<ContactEntry2> contactDeletes,
            List<ContactEntry2> groupUpserts, List<ContactEntry2> groupDeletes);

    PageInfo getGroupChanges();

    PageInfo getContactChanges();

    void commitGroupUploadResult(PageInfo pageInfo, SyncState syncState);

    void commitContactUploadResult(PageInfo pageInfo, SyncState syncState);
}
