/*
 * Resolves a picked uri to a local file path in one of three ways. A file uri gives its own path,
 * getDocumentPath maps a document uri by its provider, and getDataColumn looks up any other
 * content uri in its provider's _data column. A case that cannot be resolved gives null rather
 * than an exception.
 */
package com.eldaren.email.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.eldaren.email.log.Logger2;

import java.io.File;

/**
 * Turns a picked content uri into a file uri, for when the provider's grant cannot be kept (the
 * composer then attaches the file itself).
 */
public class UriPathResolver {

    /**
     * A file uri for the picked item, or null when no file path can be found for it.
     */
    public static Uri getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // An unresolved path, or a null _data value, gives null.
        return path == null ? null : Uri.fromFile(new File(path));
    }

    /**
     * Documents of the external storage, downloads and media providers; other providers give
     * null.
     */
    private static String getDocumentPath(Context context, Uri uri) {
        final String docId = DocumentsContract.getDocumentId(uri);
        final String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/a.jpg" lies under the primary external storage
            final String[] split = docId.split(":");
            // A docId without a colon, or one on a non-primary volume, falls through to null.
            if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            try {
                // Download ids are numeric row ids; a non-numeric id is logged and falls through
                // to null.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                Logger2.warn(Logger2.LogCategory.ATTACHMENT, "Unknown download document id: %s", docId);
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:12" names row 12 of the images table
            final String[] split = docId.split(":");
            Uri contentUri = null;
            // split[0] always exists, because split returns the whole id when it has no colon; for
            // "image:12" the query below selects _id=12 in the images table.
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null && split.length > 1) {
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            // An empty cursor skips ahead to null.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow raises IllegalArgumentException if the provider lacks the
                // column, and the RuntimeException catch turns that into a logged null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Logger2.warn(Logger2.LogCategory.ATTACHMENT, "Can not resolve the path of %s: %s", uri, e.getMessage());
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
