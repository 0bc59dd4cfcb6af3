/*
 * Decodes an attachment as its parent does, then center-crops the result to the requested size and
 * aspect. A null decode stays null through centerCrop.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.eldaren.email.sync.model.EmailSummary;

public class ScaledBitmapWorker extends AttachmentBitmapWorker {
    public ScaledBitmapWorker(Context context) {
        super(context);
    }

    @Override
    protected Bitmap decodeAttachment(EmailSummary attachment, int reqWidth, int reqHeight) {
        Bitmap bitmap = super.decodeAttachment(attachment, reqWidth, reqHeight);
        return centerCrop(bitmap, reqWidth, reqHeight);
    }
}
