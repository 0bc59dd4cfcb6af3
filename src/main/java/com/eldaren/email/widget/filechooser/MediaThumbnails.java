/*
 * Looks up media-store thumbnails for a file path in two steps. A query on the external images or
 * video table matches the DATA column to the path to find the row id, and that id goes to the
 * matching Thumbnails.getThumbnail at MINI_KIND. Every failure, from a missing row to a thrown
 * exception, is logged and reported as a null bitmap, so callers only need a null check.
 */
package com.eldaren.email.widget.filechooser;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

public class MediaThumbnails {
    public static Bitmap getImageThumbnail(ContentResolver cr, String filePath) {
        Bitmap bitmap = null;

        Long imageId = queryImageId(cr, filePath);

        // A null id means the media store has no row for this path, so no thumbnail is requested.
        if (imageId != null) {
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Throwable t) {
                Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
            }
        }

        return bitmap;
    }

    private static Long queryImageId(ContentResolver cr, String path) {
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};
        Cursor cursor = null;

        try {
            // Only the first matching row is read, and any further rows are ignored; the finally
            // block closes the cursor even after the early return.
            cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pathIndex = cursor.getColumnIndexOrThrow(projection[0]);
                    long id = cursor.getLong(pathIndex);
                    return id;
                }
            }
        } catch (Throwable t) {
            Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
        }finally {
           IOUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Works like getImageThumbnail, but resolves the id in the video table.
     */
    public static Bitmap getVideoThumbnail(ContentResolver cr, String filePath) {
        Bitmap bitmap = null;

        Long videoId = queryVideoId(cr, filePath);

        if (videoId != null) {
            try {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Throwable t) {
                Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
            }
        }

        return bitmap;
    }

    /**
     * Returns the _ID of the first video row whose DATA equals the path, or null when there is
     * none, the cursor is null or the query throws.
     */
    private static Long queryVideoId(ContentResolver cr, String path) {
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = {path};
        Cursor cursor = null;

        try {
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pathIndex = cursor.getColumnIndexOrThrow(projection[0]);
                    long id = cursor.getLong(pathIndex);
                    return id;
                }
            }
        } catch (Throwable t) {
            Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
        }finally{
            IOUtils.closeQuietly(cursor);
        }

        return null;
    }
}
