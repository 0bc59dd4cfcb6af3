/*
 * Looks up e-mail data in the Android contacts provider behind a read-contacts permission check.
 * hasEmailContact answers whether one address is known, and loadEmailNames maps every e-mail row's
 * address to its display name. Both give a negative or empty result instead of failing when
 * permission is missing or the provider throws SecurityException, and both close their cursor in
 * finally.
 */
package com.eldaren.email.utils.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactProviderUtils {
    public static boolean hasEmailContact(Context context, String emailAddress) {
        if (emailAddress == null || TextUtils.isEmpty(emailAddress)) {
            return false;
        }
        if (!SystemPermissionUtils.isReadContactsGranted(context)) {
            return false;
        }
        // The address is URI-encoded so that reserved characters stay inside one path segment of
        // the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(emailAddress));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // A null cursor counts as no match; any returned row means some contact holds the
            // address.
            return (null != cursor && cursor.getCount() > 0);
        } catch (SecurityException e) {
            LogUtils.e(LogUtils.LogCategory.PERMISSION, "contact permission denial on < 6.0 ");
            return false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    public static Map<String, String> loadEmailNames() {
        Context context = UIEnvironmentUtils.getContext();
        if (!SystemPermissionUtils.isReadContactsGranted(context)) {
            // Without permission, callers get an empty map and so see no system names, rather than
            // an error.
            return Collections.emptyMap();
        }

        Map<String, String> callback = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
             // Reads only rows of the e-mail MIME type, sorted by contact id.
             cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?",
                    new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID);

            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    // When an address appears on several rows, the later row's name replaces the
                    // earlier one; a row with no name stores null.
                    callback.put(email, displayName);
                }
            }
        } catch (SecurityException e) {
            // On SecurityException, the map is returned with whatever rows were read before the
            // failure.
            LogUtils.logException(LogUtils.LogCategory.ENTITY, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return callback;
    }

}
