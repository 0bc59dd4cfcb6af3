/*
 * Reads and writes the Android contacts provider: it checks whether an address exists, loads every
 * email data row into a map keyed by address, and manages contact groups. Group membership works
 * by finding a non-deleted group by title, creating it when absent, and inserting a
 * GroupMembership data row for each raw contact that lacks one. loadEmailContactsByGroup walks
 * groups, then each group's member raw contacts, then each member's email rows, closing every
 * cursor in its own finally block. Most methods check read permission first and log a provider
 * SecurityException, returning an empty, partial or negative result.
 */
package com.eldaren.email.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.log.Logger2;

import cn.eldaren.himail.R;

import org.apache.commons.io.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactUtils {

    /**
     * One email data row: the address, the contact's display name and the raw contact the row
     * belongs to; only this class can construct one.
     */
    public static class ContactEntry {
        public String email;

        public String displayName;

        public long rawContactId;

        private ContactEntry(String email, String displayName,
                             long rawContactId) {
            super();
            this.email = email;
            this.displayName = displayName;
            this.rawContactId = rawContactId;
        }
    }

    /**
     * Returns true when the email lookup URI matches at least one row for the encoded address; no
     * read permission, an empty address or a SecurityException all give false.
     */
    public static boolean hasContactEmail(Context context, String email) {
        if (email == null || TextUtils.isEmpty(email) || !Permissions.hasReadContacts(context)) {
            return false;
        } else {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(email));
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(lookupUri, null, null, null, null);
                return cursor != null && cursor.getCount() > 0;
            } catch (SecurityException exception) {
                Logger2.e(Logger2.LogCategory.PERMISSION, "contact permission denial on < 6.0 ");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return false;
        }
    }

    /**
     * Returns an immutable empty map without read permission. Rows are read in CONTACT_ID order,
     * so when two contacts share an address the row read later replaces the earlier one. A
     * SecurityException during the query or read is logged, and the rows read so far are returned.
     */
    public static Map<String, ContactEntry> loadEmailContacts() {
        Context context = AppRuntime.getContext();
        if (!Permissions.hasReadContacts(context)) {
            return Collections.emptyMap();
        }
        Map<String, ContactEntry> ret = new HashMap<String, ContactEntry>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    ContactsContract.Data.CONTACT_ID);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // DATA1 holds the address on email rows; it may be null, which HashMap accepts
                    // as a key.
                    String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    ret.put(emailAddress, new ContactEntry(emailAddress, displayName, rawContactId));
                    cursor.moveToNext();
                }
            }
        } catch (SecurityException exception) {
            Logger2.logException(Logger2.LogCategory.ENTITY, exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns every group, deleted ones included, with only title, id and deleted flag; callers
     * check DELETED themselves.
     */
    private static Cursor queryGroups(ContentResolver cr) {
        return cr.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{
                        ContactsContract.Groups.TITLE,
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.DELETED
                }, null, null, null);
    }

    /**
     * The projection has exactly one column, which loadEmailContactsByGroup reads by index 0. The
     * group id is a long joined into the selection as a quoted literal rather than a bound
     * argument.
     */
    private static Cursor queryGroupMembers(ContentResolver cr, long groupId) {
        return cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
                },
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
                        + "='"
                        + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                        + "' AND "
                        + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                        + " = '" + groupId + "'", null, null);
    }

    /**
     * Requests every column of the raw contact's email rows, so the caller can read both DATA1 and
     * DISPLAY_NAME.
     */
    private static Cursor queryEmailsByRawContact(ContentResolver cr, long rawContactId) {
        return cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        + "' AND " + ContactsContract.Data.RAW_CONTACT_ID
                        + "= '" + rawContactId + "'",
                null, null);
    }

    /**
     * The new id is found again by title after the insert rather than read from the returned URI;
     * a null URI or a SecurityException yields -1. addContactsToGroup calls this only after
     * findGroupId returned -1 for the same title.
     */
    private static int createGroup(ContentResolver cr, String title) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Groups.TITLE, title);
        try {
            Uri uri = cr.insert(ContactsContract.Groups.CONTENT_URI, contentValues);
            if (uri == null) {
                return -1;
            } else {
                return findGroupId(cr, title);
            }
        } catch (SecurityException e) {
            Logger2.logException(Logger2.LogCategory.CONTACT, e);
            return -1;
        }
    }

    /**
     * Returns the id of the first group whose title matches exactly, deleted groups skipped.
     * Returns -1 for an empty title, no match, a null cursor or a SecurityException.
     */
    private static int findGroupId(ContentResolver cr, String title) {
        if (TextUtils.isEmpty(title)) {
            return -1;
        } else {
            Cursor cursor = null;
            try {
                cursor = queryGroups(cr);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int groupId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
                        String groupTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                        if (title.equals(groupTitle)
                                && cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.DELETED)) == 0) {
                            return groupId;
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (SecurityException exception) {
                Logger2.logException(Logger2.LogCategory.CONTACT, exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return -1;
        }
    }

    /**
     * True when at least one membership row links this raw contact to this group; a
     * SecurityException is logged and gives false.
     */
    private static boolean isInGroup(ContentResolver cr, long rawContactId, long groupId) {
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
                            + " = '"
                            + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                            + "' AND "
                            + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                            + " = '"
                            + groupId
                            + "' AND "
                            + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = '"
                            + rawContactId + "'", null, null);
            return cursor != null && cursor.moveToFirst();
        } catch (SecurityException exception) {
            Logger2.logException(Logger2.LogCategory.CONTACT, exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    private static void addToGroup(ContentResolver cr, long rawContactId, long groupId) {
        // Checking first stops a second membership row from being inserted for a contact already
        // in the group.
        if (!isInGroup(cr, rawContactId, groupId)) {
            try {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                        rawContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (SecurityException exception) {
                Logger2.logException(Logger2.LogCategory.CONTACT, exception);
            }
        }
    }

    /**
     * A null or empty list shows a toast and changes nothing; without read permission the method
     * returns silently. Each element is unboxed for addToGroup, so a null element throws
     * NullPointerException. Failures for single contacts are only logged, so some contacts can be
     * added while others are not.
     */
    public static void addContactsToGroup(String groupName, List<Long> rawContactIdList) {

        if (rawContactIdList == null || rawContactIdList.isEmpty()) {
            ToastManager.show(R.string.contact_add_group_accounts_empty);
            return;
        }

        Context context = AppRuntime.getContext();
        if (!Permissions.hasReadContacts(context)) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        int groupId = findGroupId(cr, groupName);

        // Example: for a title with no live group, findGroupId gives -1 and createGroup inserts
        // the group and returns its id; if that also gives -1, an error toast is shown and no
        // contact is added.
        if (groupId == -1) {
            groupId = createGroup(cr, groupName);
            if (groupId == -1) {
                ToastManager.show(R.string.contact_add_group_error);
                return;
            }
        }

        for (Long rawContactId : rawContactIdList) {
            addToGroup(cr, rawContactId, groupId);
        }
    }

    /**
     * Maps each non-deleted group's title to the email entries of its members; a group whose
     * members have no email rows still maps to an empty list. Groups sharing a title overwrite one
     * another, and the group later in cursor order wins.
     */
    public static Map<String, List<ContactEntry>> loadEmailContactsByGroup() {
        Context context = AppRuntime.getContext();
        if (!Permissions.hasReadContacts(context)) {
            return Collections.emptyMap();
        }
        Map<String, List<ContactEntry>> ret = new HashMap<String, List<ContactEntry>>();

        ContentResolver cr = context.getContentResolver();
        Cursor groups_cursor = null;
        try {
            groups_cursor = queryGroups(cr);
            if (groups_cursor != null) {
                groups_cursor.moveToFirst();
                while (!groups_cursor.isAfterLast()) {
                    // A deleted group must advance the cursor before continue, or the loop would
                    // read the same row again and never end.
                    boolean deleted = groups_cursor.getInt(groups_cursor.getColumnIndex(ContactsContract.Groups.DELETED)) != 0;
                    if (deleted) {
                        groups_cursor.moveToNext();
                        continue;
                    }
                    long group_id = groups_cursor.getLong(groups_cursor.getColumnIndex(ContactsContract.Groups._ID));
                    String title = groups_cursor.getString(groups_cursor.getColumnIndex(ContactsContract.Groups.TITLE));

                    List<ContactEntry> contactEntries = new ArrayList<ContactEntry>();
                    Cursor members = null;
                    try {
                        members = queryGroupMembers(cr, group_id);
                        if (members != null) {
                            members.moveToFirst();
                            while (!members.isAfterLast()) {
                                // Column 0 is the raw contact id, the only column
                                // queryGroupMembers requests; it becomes the rawContactId of every
                                // entry built below.
                                long contact_id = members.getLong(0);
                                Cursor emails = null;
                                try {
                                    emails = queryEmailsByRawContact(cr, contact_id);
                                    if (emails != null) {
                                        emails.moveToFirst();
                                        while (!emails.isAfterLast()) {
                                            String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.Data.DATA1));
                                            String displayName = emails.getString(emails.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                            ContactEntry contactEntry = new ContactEntry(emailAddress, displayName, contact_id);
                                            contactEntries.add(contactEntry);
                                            emails.moveToNext();
                                        }
                                    }
                                } catch (SecurityException exception) {
                                    // A SecurityException here stops reading only this member's
                                    // emails; the loop then moves on to the next member.
                                    Logger2.logException(Logger2.LogCategory.CONTACT, exception);
                                } finally {
                                    if (emails != null) {
                                        emails.close();
                                    }
                                }
                                members.moveToNext();
                            }
                        }
                    } catch (SecurityException exception) {
                        Logger2.logException(Logger2.LogCategory.CONTACT, exception);
                    } finally {
                        if (members != null) {
                            members.close();
                        }
                    }

                    // The put also runs after an inner SecurityException was caught, so a group
                    // can appear with a partial list.
                    ret.put(title, contactEntries);

                    groups_cursor.moveToNext();
                }

            }
        } catch (SecurityException exception) {
            Logger2.logException(Logger2.LogCategory.CONTACT, exception);
        } finally {
            if (groups_cursor != null) {
                groups_cursor.close();
            }
        }

        return ret;
    }

    /**
     * The two flags act independently and may both run, the query first. Any exception, not only
     * SecurityException, is logged and swallowed, and closeQuietly is also called when the cursor
     * is null.
     */
    public static void prepareTestGroup(Context context, boolean ensureTestGroupExisting, boolean updateTestGroup) {
        if (ensureTestGroupExisting) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(ContactsContract.Groups.CONTENT_URI, null,
                                ContactsContract.Groups.TITLE + "=?",
                                new String[]{"Jmail_test"}, null);
            } catch (Exception e) {
                Logger2.logException(Logger2.LogCategory.CONTACT, e);
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }
        if (updateTestGroup) {
            try {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Groups.TITLE, "Jmail_test");
                // Writes TITLE with the same value to every group that already has that title, so
                // zero or more rows are affected.
                context.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, values,
                        ContactsContract.Groups.TITLE + "=?",
                        new String[]{"Jmail_test"});
            } catch (Exception e) {
                Logger2.logException(Logger2.LogCategory.CONTACT, e);
            }
        }

    }
}
