/*
 * Produces thumbnails by decoding attachments as ImageFetcher does, then center-cropping them to
 * the requested width and height; a null decode stays null.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.eldaren.email.api.model.IAttachment;

public class ThumbImageFetcher extends ImageFetcher {

    public ThumbImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected Bitmap decodeAttachment(IAttachment attachment, int reqWidth, int reqHeight) {
        Bitmap bitmap = super.decodeAttachment(attachment, reqWidth, reqHeight);
        return cropCenter(bitmap, reqWidth, reqHeight);
    }

}
