/*
 * Serves attachment files to other apps, read-only. Every uri goes through AttachmentUris.fromUri,
 * which yields an AttachmentInfo or null. getType answers from that info with the MIME type, query
 * with the name and size, and openFile with a read-only descriptor. insert, delete and update
 * always throw. createContentUri takes a separate path: it copies a stream into the temporary
 * attachment directory and returns a ShareFileProvider uri for the copy, not one of this
 * provider's uris.
 */
package com.eldaren.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.attachment.AttachmentInfo;
import com.eldaren.email.provider.attachment.AttachmentUris;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only provider of attachment files under the authority
 * "cn.eldaren.himail.attachmentprovider". AttachmentUris builds its uris ("persist" and "dec"
 * paths) and resolves them back to the attachment and its file.
 */
public class AttachmentProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.eldaren.himail.attachmentprovider";
    /**
     * Columns returned when the caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Copies the stream into the temporary attachment directory under the attachment's file name
     * and returns a content uri for that copy, or null when the copy fails.
     */
    public static Uri createContentUri(Context context, IAttachment attachment, InputStream in) {
        File dir = AttachmentUtils.getTempAttachmentDir();
        if (dir == null) {
            return null;
        }
        // Only the last path element of the attachment's name is kept, so the copy always lands
        // directly in dir; for example "a/b/report.pdf" becomes dir/report.pdf, and an earlier
        // copy with the same name is overwritten.
        File file = new File(dir, new File(attachment.getFileName()).getName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            Logger2.errorThrowable(Logger2.LogCategory.ATTACHMENT, e, "copy attachment content failed");
            return null;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        // A successful copy still fails here with IllegalArgumentException when the temporary
        // directory lies outside the paths ShareFileProvider shares.
        return ShareFileProvider.getUriForFile(context, file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        AttachmentInfo info = AttachmentUris.fromUri(uri);
        return info == null ? null : info.getMimeType();
    }

    /**
     * Answers the OpenableColumns (display name and size) for one attachment; other columns are
     * null. An unknown uri gives null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown uri gives null rather than an empty cursor.
        AttachmentInfo info = AttachmentUris.fromUri(uri);
        if (info == null) {
            return null;
        }
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        File file = info.getFile();
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = info.getFileName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // Size is the file's length in bytes, or null when the info has no file; a file
                // that has been deleted reports 0, since File.length does so.
                row[i] = file != null ? file.length() : null;
            }
        }
        // There is exactly one row; a requested column other than the two openable ones is left
        // null in it.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        AttachmentInfo info = AttachmentUris.fromUri(uri);
        File file = info == null ? null : info.getFile();
        // An unknown uri and an attachment whose file is missing both give FileNotFoundException.
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("No attachment file for " + uri);
        }
        // The requested mode is ignored: a descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Attachments are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read-only");
    }
}
