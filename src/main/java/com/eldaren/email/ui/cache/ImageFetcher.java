/*
 * Decodes attachment images for the worker. processBitmap casts each work item to an attachment
 * and samples it down to the requested size through ImageResizer.decodeSampledBitmap.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.eldaren.email.api.model.IAttachment;

public class ImageFetcher extends ImageResizer {
    protected Context context;

    public ImageFetcher(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only attachments whose content is available are decoded; any other attachment yields null.
     */
    protected Bitmap decodeAttachment(IAttachment attachment, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if (attachment.isContentAvailable()) {
            byte[] content = null;
            Uri location = null;

            // In-memory bytes take precedence over the file URI, and with neither, null comes back
            // without decoding. Exactly one of content and location is non-null when decoding
            // starts.
            if (attachment.getContentBytes() != null && attachment.getContentBytes().length > 0) {
                content = attachment.getContentBytes();
            } else if (!TextUtils.isEmpty(attachment.getFileUri())) {
                location = Uri.parse(attachment.getFileUri());
            } else {
                return bitmap;
            }
            bitmap = decodeSampledBitmap(context, content, location, reqWidth, reqHeight);
        }
        return bitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data, int reqWidth, int reqHeight) {
        // A data object that does not implement IAttachment throws ClassCastException here.
        return decodeAttachment((IAttachment) data, reqWidth, reqHeight);
    }

}
