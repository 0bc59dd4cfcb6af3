/*
 * Builds thumbnail bitmaps for file paths inside the chooser's bitmap worker. processBitmap
 * receives a path as its key and maps the path's extension to a MIME type. It then takes a
 * media-store thumbnail from MediaThumbnails and center-crops it to the requested cache size.
 */
package com.eldaren.email.widget.filechooser;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.cache.ImageScaler;

import org.apache.commons.io.FilenameUtils;

public class FileThumbnailCache extends AttachmentBitmapWorker {

    public FileThumbnailCache(final Context context) {
        super(context);
    }

    /**
     * The worker key is cast to String, so callers must pass file paths; any other key type throws
     * ClassCastException.
     */
    @Override
    protected Bitmap processBitmap(final Object o, final int cacheWidth, final int cacheHeight) {
        return createThumbnail((String) o, cacheWidth, cacheHeight);
    }

    private Bitmap createThumbnail(final String path, final int width, final int height) {
        String extension = FilenameUtils.getExtension(path);
        String mimeType = PlatformServices.getInstance().getMimeType(extension);
        Bitmap thumbnail = null;
        // Extensions with no known MIME type give a null result without querying the media store.
        if (!TextUtils.isEmpty(mimeType)) {

            ContentResolver resolver = context.getContentResolver();
            if (AttachmentDecoder.mimeMatches(mimeType, "video/*")) {
                thumbnail = MediaThumbnails.getVideoThumbnail(resolver, path);
            } else {
                thumbnail = MediaThumbnails.getImageThumbnail(resolver, path);
            }

            thumbnail = ImageScaler.centerCrop(thumbnail, width, height);
        }
        return thumbnail;
    }

}
