/*
 * Converts between the account's raw contacts in the phone's contacts provider and ContactEntry
 * objects for the Exchange contacts sync. load gathers the dirty raw contacts as insertions,
 * updates and deletions; once the server has answered, save marks the successful ones clean,
 * stores new server ids and drops deleted rows. saveContacts writes the server's own changes. Each
 * write method first runs its lookup queries, collects ContentProviderOperations into one list and
 * then sends them in a single applyBatch. toContentValues and toContactEntry are the two
 * directions of the field-to-row mapping and must be changed together.
 */
package com.eldaren.email.platform.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.gdata.BatchOperations;
import com.eldaren.email.contact.gdata.ContactEntry;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's contacts provider as seen by the Exchange contacts sync of one account. Server
 * contacts are written as raw contacts of the account (SOURCE_ID = server id) with one Data row
 * per field; local edits are read back as batch operations, and the server's answer to them is
 * recorded per item. The ContactEntry fields hold the EAS values as ContactParser fills them and
 * ContactUpSyncCommand sends them, whatever their names say (see toContentValues).
 */
public class SyncStateStore {
    private static final String TAG = "SyncStateStore";

    /**
     * Every raw contact, group and query of this class is scoped to this type together with
     * accountName.
     */
    private static final String ACCOUNT_TYPE = "cn.eldaren.himail";

    /**
     * Rows holding the contact's children; their values sit in ExtendedData.DATA_KEYS.
     */
    static final String CHILDREN_ITEM_TYPE = "vnd.android.cursor.item/eas_children";
    /** Anniversary (data2) and FileAs (data4). */
    static final String PERSONAL_ITEM_TYPE = "vnd.android.cursor.item/eas_personal";
    /** CustomerId (data6), GovernmentId (data7) and AccountName (data8). */
    static final String BUSINESS_ITEM_TYPE = "vnd.android.cursor.item/eas_business";

    private final String accountName;
    private final ContentResolver resolver;

    public SyncStateStore(String accountName) {
        this.accountName = accountName;
        // The resolver is fetched once, so AppRuntime must already hold a context when a store is
        // built.
        this.resolver = AppRuntime.getContext().getContentResolver();
    }

    /**
     * Reads the account's locally changed contacts. A dirty raw contact without a SOURCE_ID is an
     * insertion and is keyed by its local _ID; one marked DELETED is a deletion; any other dirty
     * one is an update. The store holds a single contacts folder per account, so every mailbox id
     * reads the same changes.
     */
    public BatchOperations load(long mailboxId) {
        BatchOperations operations = new BatchOperations();
        // RawContactsEntity yields one row per Data row joined with its raw contact's columns;
        // only dirty raw contacts of this account are read.
        Cursor cursor = resolver.query(syncAdapterUri(ContactsContract.RawContactsEntity.CONTENT_URI), null,
                RawContacts.DIRTY + "=1", null, null);
        // A failed query yields an empty set of operations.
        if (cursor == null) {
            return operations;
        }
        // The iterator groups consecutive rows of one raw contact into an Entity; closing it also
        // closes the cursor.
        EntityIterator iterator = RawContacts.newEntityIterator(cursor);
        try {
            while (iterator.hasNext()) {
                Entity entity = iterator.next();
                ContentValues values = entity.getEntityValues();
                String sourceId = values.getAsString(RawContacts.SOURCE_ID);
                Integer deleted = values.getAsInteger(RawContacts.DELETED);
                // The deletion test comes first because a deleted raw contact is also dirty; one
                // without a SOURCE_ID was never on the server, so nothing is sent for it.
                if (deleted != null && deleted != 0) {
                    if (!TextUtils.isEmpty(sourceId)) {
                        operations.addDeletion(new ContactEntry(sourceId));
                    }
                } else if (TextUtils.isEmpty(sourceId)) {
                    // A new contact is keyed by its local _ID as text, for example raw contact 42
                    // becomes "42"; findRawContactId's digits-only fallback finds it again by that
                    // key.
                    operations.addInsertion(toContactEntry(String.valueOf(values.getAsLong(RawContacts._ID)), entity));
                } else {
                    operations.addUpdate(toContactEntry(sourceId, entity));
                }
            }
        } finally {
            iterator.close();
        }
        // mailboxId is used only in this log line.
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Loaded local contact changes for mailbox " + mailboxId);
        }
        return operations;
    }

    /**
     * Records the server's result for each replayed item. A successful item is clean again and
     * an added one takes the server id it was given; a successful deletion removes the raw
     * contact for good. Failed items stay dirty and are sent again next time.
     */
    public void save(SyncStateBatch batch) {
        // The lookups below run one by one; the collected changes are written in one batch at the
        // end.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (SyncStateEntry entry : batch) {
            // A failed item gets no operation, so it stays dirty and load returns it again.
            if (!entry.isSuccess()) {
                continue;
            }
            // The server id is the key load used: the SOURCE_ID, or the local _ID for a contact
            // that was inserted.
            long rawId = findRawContactId(entry.getServerId());
            // An item whose raw contact can no longer be found is skipped.
            if (rawId < 0) {
                continue;
            }
            Uri rawUri = syncAdapterUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId));
            // A raw contact still flagged DELETED was replayed as a deletion; deleting it through
            // the sync adapter URI removes the row instead of flagging it again.
            if (isDeleted(rawId)) {
                operations.add(ContentProviderOperation.newDelete(rawUri).build());
            } else {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(rawUri)
                        .withValue(RawContacts.DIRTY, 0);
                // With a new id in SOURCE_ID the contact is found directly next time and no longer
                // matches the _ID fallback, which needs SOURCE_ID to be null.
                if (entry.getEtag() != null) {
                    builder.withValue(RawContacts.SOURCE_ID, entry.getEtag());
                }
                operations.add(builder.build());
            }
        }
        apply(operations);
    }

    /**
     * Writes the server's changes: deleted ids are removed, changed and added contacts replace the
     * Data rows of their raw contact (created when missing). Group memberships come from the
     * contact's categories and are rewritten only when the server sent categories.
     */
    public void saveContacts(List<ContactEntry> changed, List<ContactEntry> added, List<String> deletedIds,
            boolean categoriesSeen) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Changed and added contacts are treated alike: an existing raw contact with that server
        // id is reused, otherwise one is inserted.
        List<ContactEntry> entries = new ArrayList<ContactEntry>(changed);
        entries.addAll(added);
        // Missing groups are created first, so the back references of the raw contacts inserted
        // below keep their positions.
        if (categoriesSeen) {
            // The set keeps a group named by several contacts from being inserted twice, since
            // hasGroup sees only committed groups and not inserts earlier in this batch.
            Set<String> groups = new HashSet<String>();
            for (ContactEntry entry : entries) {
                for (String group : entry.urls) {
                    // groups.add runs first, so hasGroup is queried once per distinct name.
                    if (!TextUtils.isEmpty(group) && groups.add(group) && !hasGroup(group)) {
                        operations.add(ContentProviderOperation.newInsert(syncAdapterUri(Groups.CONTENT_URI))
                                .withValue(Groups.ACCOUNT_NAME, accountName)
                                .withValue(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE)
                                .withValue(Groups.SOURCE_ID, group)
                                .withValue(Groups.TITLE, group)
                                .withValue(Groups.GROUP_VISIBLE, 1)
                                .build());
                    }
                }
            }
        }
        // Deletions are queued before the entries are written; ids with no raw contact are
        // ignored.
        for (String serverId : deletedIds) {
            long rawId = findRawContactId(serverId);
            if (rawId >= 0) {
                operations.add(ContentProviderOperation.newDelete(
                        syncAdapterUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId))).build());
            }
        }
        for (ContactEntry entry : entries) {
            long rawId = findRawContactId(entry.getEntryId());
            int backReference = -1;
            if (rawId < 0) {
                // The index this insert will have in the batch; for example, after two group
                // inserts and one deletion it is 3, and the Data rows below take the new _ID from
                // result 3.
                backReference = operations.size();
                operations.add(ContentProviderOperation.newInsert(syncAdapterUri(RawContacts.CONTENT_URI))
                        .withValue(RawContacts.ACCOUNT_NAME, accountName)
                        .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                        .withValue(RawContacts.SOURCE_ID, entry.getEntryId())
                        .build());
            } else {
                // An existing contact has its Data rows replaced as a whole rather than merged.
                String selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
                String[] args = {String.valueOf(rawId)};
                // Without categories from the server the memberships are kept: they are left out
                // of the delete and no new membership rows are added below.
                if (!categoriesSeen) {
                    selection += " AND " + ContactsContract.Data.MIMETYPE + "!=?";
                    args = new String[]{String.valueOf(rawId), GroupMembership.CONTENT_ITEM_TYPE};
                }
                operations.add(ContentProviderOperation.newDelete(syncAdapterUri(ContactsContract.Data.CONTENT_URI))
                        .withSelection(selection, args).build());
                // Clearing DIRTY lets the server's version replace any local edit, and load no
                // longer returns this contact.
                operations.add(ContentProviderOperation.newUpdate(
                        syncAdapterUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)))
                        .withValue(RawContacts.DIRTY, 0)
                        .build());
            }
            // The field rows come first, then one membership row per category.
            List<ContentValues> rows = toContentValues(entry);
            if (categoriesSeen) {
                for (String group : entry.urls) {
                    if (!TextUtils.isEmpty(group)) {
                        ContentValues row = new ContentValues();
                        row.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                        // The provider links the row to the group of this account whose SOURCE_ID
                        // equals the name, which is why missing groups are inserted earlier in the
                        // batch.
                        row.put(GroupMembership.GROUP_SOURCE_ID, group);
                        rows.add(row);
                    }
                }
            }
            for (ContentValues row : rows) {
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(syncAdapterUri(ContactsContract.Data.CONTENT_URI))
                                .withValues(row);
                // A new raw contact's id is known only after its insert runs, so its rows use the
                // back reference; an existing one gets its id directly.
                if (backReference >= 0) {
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference);
                } else {
                    builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                }
                operations.add(builder.build());
            }
        }
        apply(operations);
    }

    /**
     * One Data row per field of the entry; empty fields give no row. As ContactParser fills the
     * entry: structuredName holds (Title, FirstName, LastName, MiddleName, Suffix, display name,
     * YomiFirstName, YomiLastName) in constructor order, phoneticName CustomerId, GovernmentId and
     * AccountName, nickname Anniversary and FileAs, updated the NickName, etag the WebPage, urls
     * the Categories, groupIds the IM addresses; an address holds City, Country, PostalCode, State,
     * Street in street, city, region, country, postcode; the organization YomiCompanyName and
     * OfficeLocation in jobDescription and symbol.
     */
    static ArrayList<ContentValues> toContentValues(ContactEntry entry) {
        // Rows are produced in a fixed order: name, business, nickname, personal, IM, email,
        // phone, relation, address, website, organization, note, birthday, photo, children.
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        ContactEntry.StructuredName name = entry.structuredName;
        ContactEntry.PhoneticName phonetic = entry.phoneticName;
        // A non-null name gives a row even when all its parts are empty, leaving only the MIME
        // type; the business and personal rows below behave the same.
        if (name != null) {
            ContentValues row = row(StructuredName.CONTENT_ITEM_TYPE);
            putIfSet(row, StructuredName.DISPLAY_NAME, name.yomiGivenName);
            putIfSet(row, StructuredName.GIVEN_NAME, name.givenName);
            putIfSet(row, StructuredName.FAMILY_NAME, name.namePrefix);
            putIfSet(row, StructuredName.MIDDLE_NAME, name.nameSuffix);
            putIfSet(row, StructuredName.PREFIX, name.familyName);
            putIfSet(row, StructuredName.SUFFIX, name.fullName);
            putIfSet(row, StructuredName.PHONETIC_GIVEN_NAME, name.yomiFamilyName);
            putIfSet(row, StructuredName.PHONETIC_FAMILY_NAME, name.additionalName);
            rows.add(row);
        }
        if (phonetic != null) {
            ContentValues row = row(BUSINESS_ITEM_TYPE);
            putIfSet(row, "data6", phonetic.givenName);
            putIfSet(row, "data7", phonetic.familyName);
            putIfSet(row, "data8", phonetic.middleName);
            rows.add(row);
        }
        if (!TextUtils.isEmpty(entry.updated)) {
            ContentValues row = row(Nickname.CONTENT_ITEM_TYPE);
            row.put(Nickname.NAME, entry.updated);
            rows.add(row);
        }
        if (entry.nickname != null) {
            ContentValues row = row(PERSONAL_ITEM_TYPE);
            putIfSet(row, "data2", entry.nickname.value);
            putIfSet(row, "data4", entry.nickname.type);
            rows.add(row);
        }
        for (String im : entry.groupIds) {
            if (!TextUtils.isEmpty(im)) {
                ContentValues row = row(Im.CONTENT_ITEM_TYPE);
                row.put(Im.DATA, im);
                rows.add(row);
            }
        }
        // Every email is stored as TYPE_OTHER; toContactEntry reads only the address and display
        // name, so no type is carried back.
        for (ContactEntry.Email2 email : entry.emails) {
            if (!TextUtils.isEmpty(email.address)) {
                ContentValues row = row(Email.CONTENT_ITEM_TYPE);
                row.put(Email.ADDRESS, email.address);
                putIfSet(row, Email.DISPLAY_NAME, email.label);
                row.put(Email.TYPE, Email.TYPE_OTHER);
                rows.add(row);
            }
        }
        // Home, work and other phones become one list in that order; from here on only each
        // phone's type tells them apart.
        List<ContactEntry.Phone> phones = new ArrayList<ContactEntry.Phone>(entry.homePhones);
        phones.addAll(entry.workPhones);
        phones.addAll(entry.otherPhones);
        for (ContactEntry.Phone phone : phones) {
            if (!TextUtils.isEmpty(phone.number)) {
                ContentValues row = row(Phone.CONTENT_ITEM_TYPE);
                row.put(Phone.NUMBER, phone.number);
                row.put(Phone.TYPE, toPhoneType(phone.type));
                rows.add(row);
            }
        }
        for (ContactEntry.Relation relation : entry.relations) {
            if (!TextUtils.isEmpty(relation.value)) {
                ContentValues row = row(Relation.CONTENT_ITEM_TYPE);
                row.put(Relation.NAME, relation.value);
                row.put(Relation.TYPE, toRelationType(relation.type));
                rows.add(row);
            }
        }
        for (ContactEntry.Address address : entry.addresses) {
            // An address with no field set gives no row.
            if (address.hasAnyField()) {
                ContentValues row = row(StructuredPostal.CONTENT_ITEM_TYPE);
                row.put(StructuredPostal.TYPE, toAddressType(address.type));
                // Each value is put in the column its EAS meaning matches, and toContactEntry
                // reads each column back into the same field, so the pair must change together.
                putIfSet(row, StructuredPostal.STREET, address.postcode);
                putIfSet(row, StructuredPostal.CITY, address.street);
                putIfSet(row, StructuredPostal.REGION, address.country);
                putIfSet(row, StructuredPostal.POSTCODE, address.region);
                putIfSet(row, StructuredPostal.COUNTRY, address.city);
                rows.add(row);
            }
        }
        if (!TextUtils.isEmpty(entry.etag)) {
            ContentValues row = row(Website.CONTENT_ITEM_TYPE);
            row.put(Website.URL, entry.etag);
            row.put(Website.TYPE, Website.TYPE_OTHER);
            rows.add(row);
        }
        ContactEntry.Organization organization = entry.organization;
        if (organization != null) {
            ContentValues row = row(Organization.CONTENT_ITEM_TYPE);
            row.put(Organization.TYPE, Organization.TYPE_WORK);
            putIfSet(row, Organization.COMPANY, organization.name);
            putIfSet(row, Organization.TITLE, organization.title);
            putIfSet(row, Organization.DEPARTMENT, organization.department);
            putIfSet(row, Organization.PHONETIC_NAME, organization.jobDescription);
            putIfSet(row, Organization.OFFICE_LOCATION, organization.symbol);
            // row already holds MIMETYPE and TYPE, so more than 2 values means at least one
            // organization field was set.
            if (row.size() > 2) {
                rows.add(row);
            }
        }
        if (!TextUtils.isEmpty(entry.notes)) {
            ContentValues row = row(Note.CONTENT_ITEM_TYPE);
            row.put(Note.NOTE, entry.notes);
            rows.add(row);
        }
        // The birthday text is stored as given, with no date parsing.
        if (!TextUtils.isEmpty(entry.birthday)) {
            ContentValues row = row(Event.CONTENT_ITEM_TYPE);
            row.put(Event.START_DATE, entry.birthday);
            row.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            rows.add(row);
        }
        if (entry.photo != null) {
            ContentValues row = row(Photo.CONTENT_ITEM_TYPE);
            row.put(Photo.PHOTO, entry.photo);
            rows.add(row);
        }
        if (entry.extendedData != null && entry.extendedData.values != null) {
            ContentValues row = row(CHILDREN_ITEM_TYPE);
            List<String> values = entry.extendedData.values;
            // Values are matched to DATA_KEYS by position; values beyond the last key are dropped,
            // and the row is added even when the list is empty.
            for (int i = 0; i < values.size() && i < ContactEntry.ExtendedData.DATA_KEYS.length; i++) {
                row.put(ContactEntry.ExtendedData.DATA_KEYS[i], values.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reads the Data rows of a raw contact back into a contact entry, the reverse of
     * toContentValues.
     */
    static ContactEntry toContactEntry(String entryId, Entity entity) {
        // Each Data row is matched by MIME type; rows of any other type, including ones this class
        // never writes, are ignored.
        ContactEntry entry = new ContactEntry(entryId);
        for (Entity.NamedContentValues sub : entity.getSubValues()) {
            ContentValues values = sub.values;
            String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
            // A row without a MIME type cannot be matched and is skipped.
            if (mimeType == null) {
                continue;
            }
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // The columns are passed in the constructor order of StructuredName: prefix,
                // given, family, middle, suffix, display, phonetic given, phonetic family.
                entry.setStructuredName(values.getAsString(StructuredName.PREFIX),
                        values.getAsString(StructuredName.GIVEN_NAME),
                        values.getAsString(StructuredName.FAMILY_NAME),
                        values.getAsString(StructuredName.MIDDLE_NAME),
                        values.getAsString(StructuredName.SUFFIX),
                        values.getAsString(StructuredName.DISPLAY_NAME),
                        values.getAsString(StructuredName.PHONETIC_GIVEN_NAME),
                        values.getAsString(StructuredName.PHONETIC_FAMILY_NAME));
            } else if (BUSINESS_ITEM_TYPE.equals(mimeType)) {
                ContactEntry.PhoneticName phonetic = new ContactEntry.PhoneticName();
                phonetic.givenName = values.getAsString("data6");
                phonetic.familyName = values.getAsString("data7");
                phonetic.middleName = values.getAsString("data8");
                entry.setPhoneticName(phonetic);
            } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.setUpdated(values.getAsString(Nickname.NAME));
            } else if (PERSONAL_ITEM_TYPE.equals(mimeType)) {
                ContactEntry.Nickname nickname = new ContactEntry.Nickname();
                nickname.value = values.getAsString("data2");
                nickname.type = values.getAsString("data4");
                entry.setNickname(nickname);
            } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.addGroupId(values.getAsString(Im.DATA));
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.addEmail(new ContactEntry.Email2(values.getAsString(Email.ADDRESS),
                        values.getAsString(Email.DISPLAY_NAME)));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                Integer type = values.getAsInteger(Phone.TYPE);
                // A missing type is taken as TYPE_OTHER, which fromPhoneType turns into MOBILE.
                entry.addPhone(fromPhoneType(type == null ? Phone.TYPE_OTHER : type),
                        values.getAsString(Phone.NUMBER));
            } else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
                Integer type = values.getAsInteger(Relation.TYPE);
                // A missing type becomes 0, which like any type other than manager, spouse or
                // assistant maps to null, and the row is then dropped.
                ContactEntry.Relation.RelationType relationType = fromRelationType(type == null ? 0 : type);
                if (relationType != null) {
                    entry.addRelation(relationType, values.getAsString(Relation.NAME));
                }
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                Integer type = values.getAsInteger(StructuredPostal.TYPE);
                ContactEntry.Address address = new ContactEntry.Address(
                        fromAddressType(type == null ? StructuredPostal.TYPE_OTHER : type));
                address.postcode = values.getAsString(StructuredPostal.STREET);
                address.street = values.getAsString(StructuredPostal.CITY);
                address.country = values.getAsString(StructuredPostal.REGION);
                address.region = values.getAsString(StructuredPostal.POSTCODE);
                address.city = values.getAsString(StructuredPostal.COUNTRY);
                if (address.hasAnyField()) {
                    entry.addAddress(address);
                }
            } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // The website URL goes back into etag, the field toContentValues read it from.
                entry.setEtag(values.getAsString(Website.URL));
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.setOrganization(values.getAsString(Organization.COMPANY),
                        values.getAsString(Organization.TITLE),
                        values.getAsString(Organization.DEPARTMENT),
                        values.getAsString(Organization.PHONETIC_NAME),
                        values.getAsString(Organization.OFFICE_LOCATION));
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.setNotes(values.getAsString(Note.NOTE));
            } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                Integer type = values.getAsInteger(Event.TYPE);
                // Only birthday events are read; other event types and rows without a type are
                // skipped.
                if (type != null && type == Event.TYPE_BIRTHDAY) {
                    entry.birthday = values.getAsString(Event.START_DATE);
                }
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                entry.setPhoto(values.getAsByteArray(Photo.PHOTO));
            } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                String group = values.getAsString(GroupMembership.GROUP_SOURCE_ID);
                if (!TextUtils.isEmpty(group)) {
                    // Group memberships come back as categories in urls, the field saveContacts
                    // reads them from.
                    entry.addUrl(group);
                }
            } else if (CHILDREN_ITEM_TYPE.equals(mimeType)) {
                List<String> children = new ArrayList<String>();
                for (String key : ContactEntry.ExtendedData.DATA_KEYS) {
                    String child = values.getAsString(key);
                    // Empty children are skipped, so later ones move up: "A", "", "C" reads back
                    // as "A", "C".
                    if (!TextUtils.isEmpty(child)) {
                        children.add(child);
                    }
                }
                entry.setExtendedData(children);
            }
        }
        return entry;
    }

    /**
     * Every row starts with its MIME type, which the organization size check relies on.
     */
    private static ContentValues row(String mimeType) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        return row;
    }

    /**
     * A null or empty value leaves the column out of the row instead of storing an empty string.
     */
    private static void putIfSet(ContentValues row, String column, String value) {
        if (!TextUtils.isEmpty(value)) {
            row.put(column, value);
        }
    }

    /**
     * A null type, or one not listed, is written as TYPE_OTHER.
     */
    private static int toPhoneType(ContactEntry.Phone.PhoneType type) {
        if (type == null) {
            return Phone.TYPE_OTHER;
        }
        switch (type) {
            case MMS:
                return Phone.TYPE_MMS;
            case FAX_WORK:
                return Phone.TYPE_FAX_WORK;
            case COMPANY_MAIN:
                return Phone.TYPE_COMPANY_MAIN;
            case FAX_HOME:
                return Phone.TYPE_FAX_HOME;
            case HOME:
                return Phone.TYPE_HOME;
            case WORK:
                return Phone.TYPE_WORK;
            case MOBILE:
                return Phone.TYPE_MOBILE;
            case CAR:
                return Phone.TYPE_CAR;
            case RADIO:
                return Phone.TYPE_RADIO;
            case PAGER:
                return Phone.TYPE_PAGER;
            case ASSISTANT:
                return Phone.TYPE_ASSISTANT;
            default:
                return Phone.TYPE_OTHER;
        }
    }

    /**
     * Every code not listed, TYPE_MOBILE and TYPE_OTHER included, reads back as MOBILE; a phone
     * written with a null type therefore comes back as MOBILE.
     */
    private static ContactEntry.Phone.PhoneType fromPhoneType(int type) {
        switch (type) {
            case Phone.TYPE_MMS:
                return ContactEntry.Phone.PhoneType.MMS;
            case Phone.TYPE_FAX_WORK:
                return ContactEntry.Phone.PhoneType.FAX_WORK;
            case Phone.TYPE_COMPANY_MAIN:
                return ContactEntry.Phone.PhoneType.COMPANY_MAIN;
            case Phone.TYPE_FAX_HOME:
                return ContactEntry.Phone.PhoneType.FAX_HOME;
            case Phone.TYPE_HOME:
                return ContactEntry.Phone.PhoneType.HOME;
            case Phone.TYPE_WORK:
                return ContactEntry.Phone.PhoneType.WORK;
            case Phone.TYPE_CAR:
                return ContactEntry.Phone.PhoneType.CAR;
            case Phone.TYPE_RADIO:
                return ContactEntry.Phone.PhoneType.RADIO;
            case Phone.TYPE_PAGER:
                return ContactEntry.Phone.PhoneType.PAGER;
            case Phone.TYPE_ASSISTANT:
                return ContactEntry.Phone.PhoneType.ASSISTANT;
            default:
                return ContactEntry.Phone.PhoneType.MOBILE;
        }
    }

    /**
     * Any type other than manager or spouse, null included, is written as assistant.
     */
    private static int toRelationType(ContactEntry.Relation.RelationType type) {
        if (type == ContactEntry.Relation.RelationType.MANAGER) {
            return Relation.TYPE_MANAGER;
        } else if (type == ContactEntry.Relation.RelationType.SPOUSE) {
            return Relation.TYPE_SPOUSE;
        }
        return Relation.TYPE_ASSISTANT;
    }

    /**
     * Returns null for any other code; toContactEntry then drops the row.
     */
    private static ContactEntry.Relation.RelationType fromRelationType(int type) {
        switch (type) {
            case Relation.TYPE_MANAGER:
                return ContactEntry.Relation.RelationType.MANAGER;
            case Relation.TYPE_SPOUSE:
                return ContactEntry.Relation.RelationType.SPOUSE;
            case Relation.TYPE_ASSISTANT:
                return ContactEntry.Relation.RelationType.ASSISTANT;
            default:
                return null;
        }
    }

    /**
     * Only home and work are kept; any other type, null included, becomes TYPE_OTHER, and
     * fromAddressType reverses this.
     */
    private static int toAddressType(ContactEntry.Address.AddressType type) {
        if (type == ContactEntry.Address.AddressType.HOME) {
            return StructuredPostal.TYPE_HOME;
        } else if (type == ContactEntry.Address.AddressType.WORK) {
            return StructuredPostal.TYPE_WORK;
        }
        return StructuredPostal.TYPE_OTHER;
    }

    private static ContactEntry.Address.AddressType fromAddressType(int type) {
        if (type == StructuredPostal.TYPE_HOME) {
            return ContactEntry.Address.AddressType.HOME;
        } else if (type == StructuredPostal.TYPE_WORK) {
            return ContactEntry.Address.AddressType.WORK;
        }
        return ContactEntry.Address.AddressType.OTHER;
    }

    /**
     * Finds the raw contact of this account by server id; a local contact that was never uploaded
     * is found by its _ID. Returns -1 when there is none.
     */
    private long findRawContactId(String serverId) {
        // A null id matches nothing, so no query is made.
        if (serverId == null) {
            return -1;
        }
        // The server id is looked for first, because an uploaded contact keeps it in SOURCE_ID.
        Cursor cursor = resolver.query(syncAdapterUri(RawContacts.CONTENT_URI), new String[]{RawContacts._ID},
                RawContacts.SOURCE_ID + "=?", new String[]{serverId}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only a number can be a local _ID key from load, and only a contact with no SOURCE_ID yet
        // can have one.
        if (TextUtils.isDigitsOnly(serverId)) {
            cursor = resolver.query(syncAdapterUri(RawContacts.CONTENT_URI), new String[]{RawContacts._ID},
                    RawContacts._ID + "=? AND " + RawContacts.SOURCE_ID + " IS NULL", new String[]{serverId}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return -1;
    }

    /**
     * A raw contact that cannot be read counts as not deleted.
     */
    private boolean isDeleted(long rawId) {
        Cursor cursor = resolver.query(syncAdapterUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)),
                new String[]{RawContacts.DELETED}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The lookup goes through syncAdapterUri, so only groups of this account are seen.
     */
    private boolean hasGroup(String sourceId) {
        Cursor cursor = resolver.query(syncAdapterUri(Groups.CONTENT_URI), new String[]{Groups._ID},
                Groups.SOURCE_ID + "=?", new String[]{sourceId}, null);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An empty list makes no provider call; a failed batch is logged and rethrown unchecked with
     * the original cause, so the caller's sync stops there.
     */
    private void apply(ArrayList<ContentProviderOperation> operations) {
        if (operations.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Logger2.error(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
            throw new IllegalStateException("Update via contacts provider failed", e);
        }
    }

    /**
     * Restricts to this account and writes as the sync adapter, so the provider does not mark the
     * rows dirty again.
     */
    private Uri syncAdapterUri(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    /**
     * The server's results for one replay, one entry per item.
     */
    public static class SyncStateBatch extends ArrayList<SyncStateEntry> {
    }

    /**
     * The server's answer for one item: serverId is the key load sent it under, etag the server id
     * to store (may be null), success whether the server took it.
     */
    public static class SyncStateEntry {
        private final String etag;
        private final String serverId;
        private final boolean success;

        public SyncStateEntry(String etag, String serverId, boolean success) {
            this.etag = etag;
            this.serverId = serverId;
            this.success = success;
        }

        public String getEtag() {
            return etag;
        }

        public String getServerId() {
            return serverId;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
