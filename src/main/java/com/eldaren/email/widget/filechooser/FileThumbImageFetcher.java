/*
 * Builds the file chooser's thumbnails. The fetch key is a file path whose extension is looked up
 * to get a MIME type. Video files get a video thumbnail, every other known type an image
 * thumbnail, and the result is center-cropped to the requested size.
 */
package com.eldaren.email.widget.filechooser;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.ui.cache.ImageFetcher;
import com.eldaren.email.ui.cache.ImageResizer;

import org.apache.commons.io.FilenameUtils;

public class FileThumbImageFetcher extends ImageFetcher {
    public FileThumbImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(Object o, int width, int height) {
        // Keys must be path strings; the cast fails for any other key.
        String path = (String) o;
        return loadThumbnail(path, width, height);
    }

    private Bitmap loadThumbnail(String path, int width, int height) {
        String ext = FilenameUtils.getExtension(path);
        String mime = Configurations.getInstance().getSetting(ext);
        Bitmap bitmap = null;
        // Without a known MIME type no thumbnail is attempted and null is returned.
        if (!TextUtils.isEmpty(mime)) {
            ContentResolver cr = context.getContentResolver();
            bitmap = MimeUtility.mimeTypeMatches(mime, "video/*") ? MediaThumbnails.getVideoThumbnail(cr, path) :
                    MediaThumbnails.getImageThumbnail(cr, path);
            bitmap = ImageResizer.cropCenter(bitmap, width, height);
        }
        return bitmap;
    }
}
