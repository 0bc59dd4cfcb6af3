/*
 * Moves contact and group entries between a sync feed and the Android contacts provider for one
 * account. A download is written by commitDownloadResult: it looks up existing local rows by
 * mapped source id and queues inserts, updates and deletes into an OperationBatch, which is
 * applied in one applyBatch call. Groups are queued first, so the My Contacts group id is known
 * before contacts are filtered by membership. An upload starts with getGroupChanges or
 * getContactChanges, which gather dirty rows and tag each entry with an "operation_N" reference,
 * and ends with the matching commit*UploadResult, which maps the server's results back through
 * those references to local row ids. Data rows carry a sync stamp in SYNC4 that is compared with
 * DATA_VERSION to tell local edits from synced state.
 */
package com.eldaren.email.platform.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.Feed;
import com.eldaren.email.contact.gdata.PageInfo;
import com.eldaren.email.contact.gdata.SyncState;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every provider query goes through URIs that carry this account's name and type, so rows of other
 * accounts are not read.
 */
public class GoogleContactHelper implements ContactSyncTarget {
    private static final String TAG = "GoogleContactHelper";

    /**
     * Only the row id column is fetched, and the caller reads it as column 0.
     */
    private static final String[] PROJECTION_ID = {ContactsContract.RawContacts._ID};

    /**
     * Mapped source id of the My Contacts group. It is compared with mapper.groupUrlId of each
     * membership's group id.
     */
    private String myContactsGroupId = null;

    /**
     * RawContacts URI restricted to this account, built once and reused by every source id lookup.
     */
    private Uri rawContactUri;
    private ContentResolver resolver;
    private ContactMapper mapper;
    private String accountName;

    /**
     * The resolver is taken from the application context when the object is built, so each helper
     * is tied to one account name for its whole life.
     */
    public GoogleContactHelper(String accountName) {
        this.accountName = accountName;
        this.rawContactUri = withAccountParams(ContactsContract.RawContacts.CONTENT_URI);
        this.resolver = AppRuntime.getContext().getContentResolver();

        mapper = new ContactMapper(accountName);
    }

    /**
     * Order matters: group deletes, then group upserts, then the My Contacts id is resolved, then
     * contact deletes and upserts are filtered by membership in that group. Nothing reaches the
     * provider until the single applyBatch at the end, and failures are rethrown as
     * RuntimeException.
     */
    @Override
    public void commitDownloadResult(List<ContactEntry2> contactUpserts, List<ContactEntry2> contactDeletes, List<ContactEntry2> groupUpserts, List<ContactEntry2> groupDeletes) {
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Commit download result to local provider");
        }

        OperationBatch batch = new OperationBatch();

        // deleteGroup does its own source id lookup and queues nothing for a group that is unknown
        // locally.
        for (ContactEntry2 entry : groupDeletes) {
            batch.deleteGroup(entry);
        }

        for (ContactEntry2 entry : groupUpserts) {
            // Lookups read the provider as it was before this batch, because every queued
            // operation is applied only at the end.
            Entity entity = findGroupEntity(entry);
            if (entity == null) {
                batch.insertGroup(entry);
            } else {
                batch.updateGroup(entry, entity, false);
            }
        }

        // insertGroup sets the field when it queues a My Contacts system group, so the provider is
        // queried only if no such group came in this download. If it stays null, no mapped
        // membership id can equal it, and every contact below is skipped.
        if (myContactsGroupId == null) {
            myContactsGroupId = findMyContactsGroupId();
        }

        for (ContactEntry2 entry : contactDeletes) {
            // Deletes for contacts outside My Contacts are dropped, and deleteContact skips source
            // ids it cannot find.
            if (isInGroup(entry, myContactsGroupId)) {
                batch.deleteContact(entry);
            }
        }

        for (ContactEntry2 entry : contactUpserts) {
            // Upserts outside My Contacts are ignored entirely, so neither an insert nor an update
            // is queued for them.
            if (isInGroup(entry, myContactsGroupId)) {
                Entity entity = findContactEntity(entry);
                if (entity == null) {
                    batch.insertContact(entry);
                } else {
                    batch.updateContact(entry, entity, false);
                }
            }
        }

        try {
            // An empty batch skips the provider call.
            if (batch.size() > 0) {
                // The data row inserts queued by insertContact refer back by index into this same
                // list, so the list must be applied whole and in order.
                resolver.applyBatch(ContactsContract.AUTHORITY, batch);
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
            throw new RuntimeException("Update via contacts provider failed", e);
        } catch (OperationApplicationException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
            throw new RuntimeException("Update via contacts provider failed", e);
        }
    }

    @Override
    public PageInfo getGroupChanges() {
        // The more flag is set to true here and to false in getContactChanges.
        PageInfo pageInfo = new PageInfo();
        pageInfo.setMore(true);

        // Each group entity is mapped, and entries for which the mapper returns null are skipped
        // without using up an index.
        ArrayList<Entity> entities = queryDirtyGroups();

        int index = 0;
        for (Entity entity : entities) {
            ContactEntry2 entry = mapper.fromGroupEntity(entity);
            if (entry != null) {
                // The references are consecutive. For example, with three dirty groups where the
                // middle one maps to null, the refs are operation_0 and operation_1.
                // commitGroupUploadResult matches each result's content against these strings.
                String ref = "operation_" + index++;
                entry.setContent(ref);
                pageInfo.addLink(entry);
            }
        }

        // index counts only the entries that were added, so zero means the page would be empty and
        // null is returned instead.
        if (index == 0) {
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "No group changes at local");
            }
            pageInfo = null;
        }

        return pageInfo;
    }

    @Override
    public PageInfo getContactChanges() {
        PageInfo pageInfo = new PageInfo();
        pageInfo.setMore(false);

        List<Entity> entities = queryDirtyContacts();

        int index = 0;
        for (Entity entity : entities) {
            ContactEntry2 entry = mapper.fromEntity(entity);
            String ref = "operation_" + index++;
            entry.setContent(ref);
            pageInfo.addLink(entry);
        }

        if (index == 0) {
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "No contact changes at local");
            }
            pageInfo = null;
        }

        return pageInfo;
    }

    @Override
    public void commitGroupUploadResult(PageInfo pageInfo, SyncState syncState) {
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Commit upload group result to local provider");
        }

        OperationBatch batch = new OperationBatch();

        for (ContactEntry2 entry : syncState.getEntries()) {
            String id = entry.getContent();

            long rawId = -1;
            // Linear scan of the uploaded links. If a result has content "operation_1", the second
            // link matches, and its updated time is read as the local group row id.
            for (ContactEntry2 link : pageInfo.getLinks()) {
                if (link.getContent().equals(id)) {
                    rawId = link.getUpdatedTime();
                    break;
                }
            }

            // -1 is the "no matching reference" marker left by the scan above.
            if (rawId == -1) {
                Logger2.warn(TAG, "Process upload group result, but no local group id, skip it.");
                continue;
            }

            // This local variable shadows the field of the same name, and here it is a Groups item
            // URI.
            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, rawId);
            EntityIterator entityIterator = ContactsContract.Groups.newEntityIterator(resolver.query(rawContactUri, null, null, null, null));
            Entity entity = null;
            if (entityIterator.hasNext()) {
                entity = entityIterator.next();
            }

            // Only the first entity is used, and the iterator is closed before the next result is
            // processed.
            entityIterator.close();

            if (entity == null) {
                Logger2.warn(TAG, "Process upload group result, but can't find the local group entity, skip.");
                continue;
            }

            // idOnly true also writes the mapped source id and clears DIRTY, besides the sync
            // columns.
            batch.updateGroup(entry, entity, true);
        }

        for (ContactEntry2 entry : syncState.getLinks()) {
            // deleteGroup finds the local row by source id and queues nothing when none exists.
            batch.deleteGroup(entry);
        }

        for (ContactEntry2 entry : syncState.getDeletedEntries()) {
            Entity entity = findGroupEntity(entry);

            if (entity == null) {
                Logger2.warn(TAG, "Process upload group result, but can't find the local group entity, skip.");
                continue;
            }

            batch.updateGroup(entry, entity, true);
        }

        try {
            if (batch.size() > 0) {
                resolver.applyBatch(ContactsContract.AUTHORITY, batch);
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
        } catch (OperationApplicationException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
        }
    }

    @Override
    public void commitContactUploadResult(PageInfo pageInfo, SyncState syncState) {
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Commit upload contacts result to local provider");
        }

        OperationBatch batch = new OperationBatch();

        for (ContactEntry2 entry : syncState.getEntries()) {
            String id = entry.getContent();

            long rawId = -1;
            for (ContactEntry2 link : pageInfo.getLinks()) {
                if (link.getContent().equals(id)) {
                    rawId = link.getUpdatedTime();
                    break;
                }
            }

            if (rawId == -1) {
                Logger2.warn(TAG, "Process upload contact result, but no local contact id, skip it.");
                continue;
            }

            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
            // Appending the entity directory makes the Entity carry the contact's data rows as
            // sub-values, which mergeRows needs for its comparison.
            rawContactUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

            EntityIterator entityIterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(rawContactUri, null, null, null, null));
            Entity entity = null;
            if (entityIterator.hasNext()) {
                entity = entityIterator.next();
            }

            entityIterator.close();

            if (entity == null) {
                Logger2.warn(TAG, "Process upload contact result, but can't find the local contact entity, skip.");
                continue;
            }

            // With idOnly true the raw contact gets its source id and DIRTY 0, and mergeRows may
            // then queue data row changes as well.
            batch.updateContact(entry, entity, true);
        }

        for (ContactEntry2 entry : syncState.getLinks()) {
            batch.deleteContact(entry);
        }

        for (ContactEntry2 entry : syncState.getDeletedEntries()) {
            Entity entity = findContactEntity(entry);

            if (entity == null) {
                Logger2.warn(TAG, "Process upload contact result, but can't find the local contact entity, skip.");
                continue;
            }

            batch.updateContact(entry, entity, true);
        }

        try {
            if (batch.size() > 0) {
                resolver.applyBatch(ContactsContract.AUTHORITY, batch);
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
        } catch (OperationApplicationException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
        }
    }

    private List<Entity> queryDirtyContacts() {
        // Reads RawContactsEntity rows for this account where DIRTY is 1, so each entity holds the
        // raw contact together with its data rows. The list is fully materialised before the
        // iterator is closed in finally.
        List<Entity> entities = new ArrayList<Entity>();

        Uri uri = ContactsContract.RawContactsEntity.CONTENT_URI;
        uri = withAccountAndSyncParams(uri);

        String where = ContactsContract.RawContacts.DIRTY + "=1";
        EntityIterator entityIterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(uri, null, where, null, null));
        try {
            while (entityIterator.hasNext()) {
                Entity entity = entityIterator.next();
                entities.add(entity);
            }
        } finally {
            entityIterator.close();
        }

        return entities;
    }

    private ArrayList<Entity> queryDirtyGroups() {
        // Same pattern as queryDirtyContacts, applied to the Groups table.
        ArrayList<Entity> entities = new ArrayList<Entity>();

        Uri uri = ContactsContract.Groups.CONTENT_URI;
        uri = withAccountAndSyncParams(uri);

        String where = ContactsContract.Groups.DIRTY + "=1";
        EntityIterator entityIterator = ContactsContract.Groups.newEntityIterator(resolver.query(uri, null, where, null, null));
        try {
            while (entityIterator.hasNext()) {
                Entity entity = entityIterator.next();
                entities.add(entity);
            }
        } finally {
            entityIterator.close();
        }

        return entities;
    }

    public String findMyContactsGroupId() {
        // Returns the SOURCE_ID of the first group of this account whose SYSTEM_ID equals the
        // My_Contacts value. It returns null when the cursor is null or has no rows.
        Cursor cursor = resolver.query(withAccountParams(ContactsContract.Groups.CONTENT_URI),
                new String[]{ContactsContract.Groups.SOURCE_ID},
                ContactsContract.Groups.SYSTEM_ID + "=?",
                new String[]{ContactEntry2.SystemGroupType.My_Contacts.getValue()}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public Entity findGroupEntity(ContactEntry2 contact) {
        // Works in two steps: the group _ID is found by the mapped source id, then the full entity
        // is loaded through the item URI. If several groups share a source id, only the first row
        // is used.
        Entity entity = null;

        Cursor cursor = resolver.query(withAccountParams(ContactsContract.Groups.CONTENT_URI),
                new String[]{ContactsContract.Groups._ID},
                ContactsContract.Groups.SOURCE_ID + "=?",
                new String[]{mapper.groupUrlId(contact.getFamilyName())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The item URI carries no account parameters because the row id alone selects
                    // the group.
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, cursor.getLong(0));
                    EntityIterator iterator = ContactsContract.Groups.newEntityIterator(resolver.query(uri, null, null, null, null));
                    if (iterator.hasNext()) {
                        entity = iterator.next();
                    }
                    iterator.close();
                }
            } finally {
                cursor.close();
            }
        }

        return entity;
    }

    private Entity findContactEntity(ContactEntry2 contact) {
        // Same two-step lookup as findGroupEntity, but the entity is loaded from the raw contact's
        // entity directory so that its data rows come with it.
        Entity entity = null;

        Cursor c = queryRawContactsBySourceId(contact.getFamilyName());
        try {
            if (c.moveToFirst()) {
                final long rawContactId = c.getLong(0);
                Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                uri = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

                EntityIterator iterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(uri,
                        null, null, null, null));

                if (iterator.hasNext()) {
                    entity = iterator.next();
                }
                iterator.close();
            }
        } finally {
            c.close();
        }

        return entity;
    }

    private Cursor queryRawContactsBySourceId(String sourceId) {
        // The id goes through groupUrlId, just as insertContact does when it writes SOURCE_ID, so
        // lookups compare like with like.
        return resolver.query(rawContactUri, PROJECTION_ID,
                ContactsContract.RawContacts.SOURCE_ID + "=?", new String[] { mapper.groupUrlId(sourceId) }, null);
    }

    private boolean isInGroup(ContactEntry2 entry, String myContactsGroupId) {
        // Returns true on the first membership that is not deleted and whose mapped group id
        // equals the given id. It returns false for a null entry or when nothing matches.
        if (entry != null) {
            for (ContactEntry2.GroupMembership membership : entry.getGroups()) {
                if (membership.isDeleted())
                    continue;
                if (mapper.groupUrlId(membership.getGroupId()).equals(myContactsGroupId))
                    return true;
            }
        }

        return false;
    }

    /**
     * List of provider operations that also knows how to turn feed entries into them.
     * operationCount mirrors the number of operations added through add(E) or addOperation, and
     * backReferenceIndex remembers where the latest raw contact insert sits.
     */
    public class OperationBatch extends ArrayList<ContentProviderOperation> {
        private int operationCount = 0;
        // index of the raw contact insert that new data rows refer back to
        private int backReferenceIndex = operationCount;

        @Override
        public boolean add(ContentProviderOperation object) {
            return addOperation(object);
        }

        public boolean addOperation(ContentProviderOperation op) {
            super.add(op);
            operationCount++;
            return true;
        }

        private boolean isEntityDirty(Entity entity) {
            // Reads DIRTY from the entity's own values, and any nonzero value counts as dirty.
            long dirty = entity.getEntityValues().getAsLong(ContactsContract.RawContacts.DIRTY);
            return (dirty != 0);
        }

        private long getRawContactId(Entity entity) {
            long rawContactId = entity.getEntityValues().getAsLong(BaseColumns._ID);
            return rawContactId;
        }

        public void insertContact(ContactEntry2 entry) {
            // Queues a raw contact insert carrying the account, the mapped source id, the edit
            // link href in SYNC1, the etag in SYNC2 and the given name in SYNC3. mergeRows then
            // queues one data insert per server row, and each of those points back to this insert.
            if (entry != null) {
                if (Logger2.DEBUG) {
                    Logger2.debug(TAG, "Inserting contact, contact source id = " + entry.getFamilyName());
                }

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(withSyncAdapterParam(
                                ContactsContract.RawContacts.CONTENT_URI))
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail")
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                                .withValue(ContactsContract.RawContacts.SOURCE_ID, mapper.groupUrlId(entry.getFamilyName()));

                Feed.Link link = entry.getEditEntry();
                if (link != null) {
                    builder.withValue(ContactsContract.RawContacts.SYNC1, link.getHref());
                }
                builder.withValue(ContactsContract.RawContacts.SYNC2, entry.getEtag());
                builder.withValue(ContactsContract.RawContacts.SYNC3, entry.getGivenName());

                // This must be set before addOperation because operationCount then equals the
                // index the insert will take. For example, with five operations already queued,
                // the insert lands at index 5, and its data rows use back reference 5.
                backReferenceIndex = operationCount;
                addOperation(builder.build());

                mergeContactEntity(entry, null);
            }
        }

        public void updateContact(ContactEntry2 entry, Entity entity, boolean idOnly) {
            // Refreshes the sync columns of an existing raw contact. With idOnly, used after an
            // upload, it also stores the source id and clears DIRTY. Data row changes follow from
            // mergeRows.
            if (entity != null && entry != null) {
                if (Logger2.DEBUG) {
                    Logger2.debug(TAG, "Updating contact, contact source id = " + entry.getFamilyName());
                }

                long rawContactId = getRawContactId(entity);

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(withItemId(ContactsContract.RawContacts.CONTENT_URI, rawContactId))
                                .withValue(ContactsContract.RawContacts.SYNC2, entry.getEtag())
                                .withValue(ContactsContract.RawContacts.SYNC3, entry.getGivenName());

                Feed.Link link = entry.getEditEntry();
                if (link != null) {
                    builder.withValue(ContactsContract.RawContacts.SYNC1, link.getHref());
                }

                if (idOnly) {
                    builder.withValue(ContactsContract.RawContacts.SOURCE_ID, mapper.groupUrlId(entry.getFamilyName()))
                            .withValue(ContactsContract.RawContacts.DIRTY, 0);
                }

                addOperation(builder.build());

                mergeContactEntity(entry, entity);
            }
        }

        private void mergeContactEntity(ContactEntry2 entry, Entity entity) {
            mergeRows(entity, entry);
        }

        public void deleteContact(ContactEntry2 entry) {
            // Looks up the local entity by source id and queues nothing if none exists.
            if (entry != null) {
                Entity entity = findContactEntity(entry);

                if (entity != null) {
                    if (Logger2.DEBUG) {
                        Logger2.debug(TAG, "Deleting contact, contact source id = " + entry.getFamilyName());
                    }

                    long rawContactId = getRawContactId(entity);

                    ContentProviderOperation.Builder builder =
                            ContentProviderOperation.newDelete(withItemId(ContactsContract.RawContacts.CONTENT_URI, rawContactId));

                    builder.withYieldAllowed(true);
                    addOperation(builder.build());
                }
            }
        }

        public void insertGroup(ContactEntry2 entry) {
            // The group title comes from getNotes and the group notes from getOrganizationName. A
            // system group gets SYSTEM_ID and is made read-only, and the My Contacts system group
            // also gets AUTO_ADD.
            if (entry != null) {
                if (Logger2.DEBUG) {
                    Logger2.debug(TAG, "Inserting group, group source id = " + entry.getFamilyName());
                }

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(withSyncAdapterParam(
                                ContactsContract.Groups.CONTENT_URI))
                                .withValue(ContactsContract.Groups.ACCOUNT_TYPE, "cn.eldaren.himail")
                                .withValue(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                                .withValue(ContactsContract.Groups.SOURCE_ID, mapper.groupUrlId(entry.getFamilyName()));

                Feed.Link link = entry.getEditEntry();
                if (link != null) {
                    builder.withValue(ContactsContract.Groups.SYNC1, link.getHref());
                }

                builder.withValue(ContactsContract.Groups.SYNC2, entry.getEtag());
                builder.withValue(ContactsContract.Groups.SYNC3, entry.getGivenName());

                builder.withValue(ContactsContract.Groups.TITLE, entry.getNotes())
                        .withValue(ContactsContract.Groups.NOTES, entry.getOrganizationName());

                if (entry.hasSystemGroup()) {
                    builder.withValue(ContactsContract.Groups.SYSTEM_ID, entry.getSystemGroup().getHref());
                    builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);

                    if (entry.getSystemGroup().getGroupType() == ContactEntry2.SystemGroupType.My_Contacts) {
                        builder.withValue(ContactsContract.Groups.AUTO_ADD, 1);
                        // The field changes while the operation is queued, before the batch is
                        // applied, so commitDownloadResult sees it right away.
                        myContactsGroupId = mapper.groupUrlId(entry.getFamilyName());
                    }
                }

                // A title equal to this literal marks the group as the favorites group and makes
                // it read-only.
                if(entry.getNotes().equals("Starred in Android")) {
                    builder.withValue(ContactsContract.Groups.FAVORITES, 1);
                    builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
                }
                builder.withYieldAllowed(true);

                addOperation(builder.build());
            }
        }

        public void updateGroup(ContactEntry2 entry, Entity entity, boolean idOnly) {
            // Writes the same columns as insertGroup, except that it does not set
            // GROUP_IS_READ_ONLY for system groups and does not touch myContactsGroupId. idOnly
            // adds the source id and clears the dirty column.
            if (entity != null && entry != null) {
                if (Logger2.DEBUG) {
                    Logger2.debug(TAG, "Updating group, group source id = " + entry.getFamilyName());
                }

                ContentValues values = entity.getEntityValues();
                long rawId = values.getAsLong(ContactsContract.Groups._ID);

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(withItemId(ContactsContract.Groups.CONTENT_URI, rawId));

                if (idOnly) {
                    builder.withValue(ContactsContract.Groups.SOURCE_ID, mapper.groupUrlId(entry.getFamilyName()));
                    builder.withValue(ContactsContract.RawContacts.DIRTY, 0);
                }

                Feed.Link link = entry.getEditEntry();
                if (link != null) {
                    builder.withValue(ContactsContract.Groups.SYNC1, link.getHref());
                }
                builder.withValue(ContactsContract.Groups.SYNC2, entry.getEtag());
                builder.withValue(ContactsContract.Groups.SYNC3, entry.getGivenName());

                builder.withValue(ContactsContract.Groups.TITLE, entry.getNotes())
                        .withValue(ContactsContract.Groups.NOTES, entry.getOrganizationName());

                if (entry.hasSystemGroup()) {
                    builder.withValue(ContactsContract.Groups.SYSTEM_ID, entry.getSystemGroup().getHref());

                    if (entry.getSystemGroup().getGroupType() == ContactEntry2.SystemGroupType.My_Contacts) {
                        builder.withValue(ContactsContract.Groups.AUTO_ADD, 1);
                    }
                }

                if(entry.getNotes().equals("Starred in Android")) {
                    builder.withValue(ContactsContract.Groups.FAVORITES, 1);
                    builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
                }
                builder.withYieldAllowed(true);

                addOperation(builder.build());
            }
        }

        public void deleteGroup(ContactEntry2 entry) {
            // Unknown source ids queue nothing, and the delete is by local _ID.
            if (entry != null) {
                Entity entity = findGroupEntity(entry);

                if (entity != null) {
                    if (Logger2.DEBUG) {
                        Logger2.debug(TAG, "Deleting group, group source id = " + entry.getFamilyName());
                    }

                    ContentValues values = entity.getEntityValues();
                    long rawContactId = values.getAsLong(ContactsContract.Groups._ID);
                    ContentProviderOperation.Builder builder =
                            ContentProviderOperation.newDelete(withItemId(ContactsContract.Groups.CONTENT_URI, rawContactId));

                    builder.withYieldAllowed(true);
                    addOperation(builder.build());
                }
            }
        }

        private boolean isLocalRowDirty(Entity entity, ContentValues values) {
            // A row counts as locally changed only when the whole entity is dirty and SYNC4 is
            // missing or differs from DATA_VERSION. For example, DATA_VERSION 3 with SYNC4 3 is
            // treated as clean, while DATA_VERSION 4 with SYNC4 3 is treated as dirty.
            boolean localDirty = isEntityDirty(entity);
            if (localDirty) {
                long dataVersion = values.getAsLong(ContactsContract.Data.DATA_VERSION);
                Long dataSync4 = values.getAsLong(ContactsContract.Data.SYNC4);

                if (dataSync4 != null && dataSync4 == dataVersion) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        private boolean hasDataSync4(ContentValues values) {
            return values.getAsLong(ContactsContract.Data.SYNC4) != null;
        }

        private Long getDataVersion(ContentValues values) {
            return values.getAsLong(ContactsContract.Data.DATA_VERSION);
        }

        private Long getDataSync4(ContentValues values) {
            return values.getAsLong(ContactsContract.Data.SYNC4);
        }

        private Builder buildDataInsert(ContentValues rowValues, long rawContactId) {
            // rawContactId -1 means the raw contact is being inserted in this same batch, so the
            // id comes from the operation at backReferenceIndex. Otherwise the given id is written
            // directly.
            Builder builder;

            if (rawContactId == -1) {
                builder = ContentProviderOperation.newInsert(GoogleContactHelper.this.withSyncAdapterParam(
                        ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                backReferenceIndex)
                        .withValues(rowValues);
            } else {
                builder = ContentProviderOperation.newInsert(GoogleContactHelper.this.withSyncAdapterParam(
                        ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactId)
                        .withValues(rowValues);
            }

            return builder;
        }

        private Builder buildRawContactReset(long rawContactId) {
            // Clears only the raw contact's DIRTY flag, through a sync adapter URI.
            Builder builder =
                    ContentProviderOperation.newUpdate(GoogleContactHelper.this.withItemId(ContactsContract.RawContacts.CONTENT_URI, rawContactId))
                            .withValue(ContactsContract.RawContacts.DIRTY, 0L);
            return builder;
        }

        private Builder buildDataDelete(ContentValues rowValues) {
            // Deletes one data row by its _ID, which is taken from the local row values.
            Builder builder =
                    ContentProviderOperation.newDelete(GoogleContactHelper.this.withItemId(ContactsContract.Data.CONTENT_URI,
                            rowValues.getAsLong(ContactsContract.Data._ID)));
            return builder;
        }

        private Builder buildDataUpdate(ContentValues localRowValues, ContentValues newRowValues) {
            // Writes version+1 into both DATA_VERSION and SYNC4 of newRowValues, which it modifies
            // in place. The selection on the old version makes the update match no row if the
            // local row changed after it was read. For example, old version 2 becomes 3/3 under
            // the condition data_version=2.
            long oldDataVersion = getDataVersion(localRowValues);
            long newDataVerison = oldDataVersion + 1;

            newRowValues.put(ContactsContract.Data.DATA_VERSION, newDataVerison);
            newRowValues.put(ContactsContract.Data.SYNC4, newDataVerison);

            Builder builder =
                    ContentProviderOperation.newUpdate(GoogleContactHelper.this.withItemId(ContactsContract.Data.CONTENT_URI,
                            localRowValues.getAsLong(ContactsContract.Data._ID)))
                            .withValues(newRowValues)
                            .withSelection(ContactsContract.Data.DATA_VERSION + "=" + oldDataVersion,
                                    null);
            return builder;
        }

        private void mergeRows(Entity localEntity, ContactEntry2 serverEntry) {
            // For a new contact, every server row is inserted with stamp 0. For an existing
            // contact that is not deleted, local rows are matched against server rows in two
            // sorted passes: the first uses the comparator built with true, and the second uses
            // the comparator built with false on the leftover rows. The raw contact's DIRTY flag
            // is then cleared unless some local change was kept.
            if (serverEntry != null) {
                ArrayList<ContentValues> newRows = mapper.toContentValues(serverEntry);

                List<Builder> pendingOperations = new ArrayList<Builder>();

                if (localEntity == null) {
                    // new contact
                    if (Logger2.DEBUG) {
                        Logger2.debug(TAG, "Insert contact to local provider. ID = " + serverEntry.getFamilyName());
                    }
                    for (ContentValues rowValue : newRows) {
                        // Starting both DATA_VERSION and SYNC4 at 0 makes isLocalRowDirty see the
                        // new rows as in sync.
                        rowValue.put(ContactsContract.Data.DATA_VERSION, 0);
                        rowValue.put(ContactsContract.Data.SYNC4, 0);

                        pendingOperations.add(buildDataInsert(rowValue, -1));
                    }
                } else {
                    // update contact
                    if (Logger2.DEBUG) {
                        Logger2.debug(TAG, "Update contact to local provider. ID = " + serverEntry.getFamilyName());
                    }
                    long rawContactId = getRawContactId(localEntity);
                    // For a locally deleted contact nothing is merged, although the raw contact
                    // update that updateContact already queued stays in the batch.
                    Integer deleted = localEntity.getEntityValues().getAsInteger(ContactsContract.RawContacts.DELETED);
                    if (deleted != null && deleted != 0) {
                        if (Logger2.DEBUG) {
                            Logger2.debug(TAG, "local contact is deleted, no need to merge server data to local. RawContactID = " + rawContactId);
                        }
                        return;
                    }

                    // stays true only while no local change has to be kept, then the dirty flag is cleared
                    boolean contactDirty = true;

                    // Only Data rows are considered, and only non-photo rows whose mimetype is in
                    // ContactMapper.MIMETYPES, so other rows are never updated or deleted here.
                    List<ContentValues> currentRows = new ArrayList<ContentValues>();
                    ArrayList<Entity.NamedContentValues> subValues = localEntity.getSubValues();
                    for (Entity.NamedContentValues namedContentValues : subValues) {
                        Uri uri = namedContentValues.uri;
                        ContentValues values = namedContentValues.values;
                        if (ContactsContract.Data.CONTENT_URI.equals(uri)) {
                            if (!ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                                String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
                                if (ContactMapper.MIMETYPES.contains(mimeType)) {
                                    currentRows.add(values);
                                }
                            }
                        }

                    }

                    RowComparator comparator = new RowComparator(true);
                    RowComparator idComparator = new RowComparator(false);

                    // Both lists are sorted with the same comparator that is handed to the merge
                    // iterator.
                    Collections.sort(newRows, comparator);
                    Collections.sort(currentRows, comparator);

                    List<ContentValues> currentOnly = new ArrayList<ContentValues>();
                    List<ContentValues> newOnly = new ArrayList<ContentValues>();

                    for (SortedMergeIterator.MergedPair pair : new SortedMergeIterator<ContentValues>(currentRows.iterator(), newRows.iterator(), comparator)) {
                        ContentValues currentRow = (ContentValues) pair.getFirst();
                        ContentValues newRow = (ContentValues) pair.getSecond();

                        if (currentRow != null && newRow != null) {
                            long oldDataVersion = getDataVersion(currentRow);
                            Long dataSync4 = getDataSync4(currentRow);
                            // A matched row whose stamp is missing or stale is re-stamped without
                            // changing its content. For example, DATA_VERSION 5 with SYNC4 4 is
                            // written as 6/6 under the condition data_version=5, while 5/5 needs
                            // no operation.
                            if (dataSync4 == null || oldDataVersion != dataSync4) {
                                long newDataVersion = oldDataVersion + 1;

                                pendingOperations.add(ContentProviderOperation.newUpdate(GoogleContactHelper.this.withItemId(
                                        ContactsContract.Data.CONTENT_URI,
                                        currentRow.getAsLong(ContactsContract.Data._ID)))
                                        .withValue(ContactsContract.Data.DATA_VERSION, newDataVersion)
                                        .withValue(ContactsContract.Data.SYNC4, newDataVersion)
                                        .withSelection(ContactsContract.Data.DATA_VERSION + "=" + oldDataVersion,
                                                null));
                            }
                        }

                        // Rows found on only one side are held back for the second pass.
                        if (currentRow != null && newRow == null) {
                            currentOnly.add(currentRow);
                        }

                        if (currentRow == null && newRow != null) {
                            newOnly.add(newRow);
                        }
                    }

                    // Both leftover lists are re-sorted with the comparator built with false,
                    // since that is the one the second merge iterator uses.
                    Collections.sort(currentOnly, idComparator);
                    Collections.sort(newOnly, idComparator);

                    for (SortedMergeIterator.MergedPair pair : new SortedMergeIterator<ContentValues>(currentOnly.iterator(), newOnly.iterator(), idComparator)) {
                        ContentValues currentRow = (ContentValues) pair.getFirst();
                        ContentValues newRow = (ContentValues) pair.getSecond();

                        if (currentRow != null && newRow != null) {
                            // A locally edited row wins over the server value, and the contact is
                            // left dirty so that the edit is uploaded later.
                            if (isLocalRowDirty(localEntity, currentRow)) {
                                if (Logger2.DEBUG) {
                                    Logger2.debug(TAG, "Local data row is dirty, keep it." + currentRow);
                                }

                                contactDirty = false;
                            } else {
                                if (Logger2.DEBUG) {
                                    Logger2.debug(TAG, "Update local data row with new data, " + newRow);
                                }

                                pendingOperations.add(buildDataUpdate(currentRow, newRow));
                            }
                        }

                        if (currentRow != null && newRow == null) {
                            // A SYNC4 stamp means the row was synced before, so its absence from
                            // the server leads to a delete. A row without the stamp was created
                            // locally, so it is kept and the contact stays dirty.
                            if (hasDataSync4(currentRow)) {
                                if (Logger2.DEBUG) {
                                    Logger2.debug(TAG, "Delete local data row, " + currentRow);
                                }

                                pendingOperations.add(buildDataDelete(currentRow));
                            } else {
                                if (Logger2.DEBUG) {
                                    Logger2.debug(TAG, "Local data row is newly inserted." + currentRow);
                                }

                                contactDirty = false;
                            }
                        }

                        if (currentRow == null && newRow != null) {
                            // New rows start with stamp 0, as they do for new contacts.
                            newRow.put(ContactsContract.Data.DATA_VERSION, 0L);
                            newRow.put(ContactsContract.Data.SYNC4, 0L);

                            if (Logger2.DEBUG) {
                                Logger2.debug(TAG, "Add new data row, " + newRow);
                            }

                            // The raw contact already exists, so its id is written directly rather
                            // than through a back reference.
                            pendingOperations.add(buildDataInsert(newRow, rawContactId));
                        }
                    }
                    // DIRTY is cleared only when it was set and no local row had to be kept.
                    if (isEntityDirty(localEntity) && contactDirty) {
                        pendingOperations.add(buildRawContactReset(rawContactId));
                    }
                }

                if (pendingOperations.size() > 0) {
                    // Only the last operation of this contact allows a yield, so the provider can
                    // pause between contacts but not within one.
                    Builder builder = pendingOperations.get(pendingOperations.size() - 1);
                    builder.withYieldAllowed(true);

                    for (Builder operation : pendingOperations) {
                        addOperation(operation.build());
                    }
                }
            }
        }
    }

    private Uri withAccountParams(Uri uri) {
        // Scopes a URI to this account's name and type.
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail")
                .build();
    }

    private Uri withAccountAndSyncParams(Uri uri) {
        // Like withAccountParams, and also marks the caller as a sync adapter, so the provider
        // treats the access as sync adapter access.
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail")
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    private Uri withItemId(Uri uri, long id) {
        // Item URI for one row id, marked as sync adapter access so that the writes are not
        // flagged dirty by the contacts provider.
        return ContentUris.withAppendedId(uri, id)
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    private Uri withSyncAdapterParam(Uri uri) {
        // Marks a collection URI as sync adapter access. It is used for the raw contact, group and
        // data inserts.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }
}
