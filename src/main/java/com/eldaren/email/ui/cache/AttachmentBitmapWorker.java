/*
 * Decodes an email attachment into a bitmap scaled toward a requested size; this is the background
 * step the image worker runs for each load. Content bytes already in memory are used first, and
 * otherwise the attachment's URI is read through the content resolver.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;

public class AttachmentBitmapWorker extends ImageScaler {

    protected Context context;
    public AttachmentBitmapWorker(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * Returns null when the attachment is not loaded or has neither bytes nor a URI, so the view
     * gets no image and the callback reports failure.
     */
    protected Bitmap decodeAttachment(final EmailSummary attachment, int reqWidth, int reqHeight){
        Bitmap result = null;
        byte[] rawData = null;
        Uri uri = null;

        if(!attachment.isLoaded()){
            return result;
        }

        if(attachment.getContentBytes() != null && attachment.getContentBytes().length > 0){
            rawData = attachment.getContentBytes();
        } else {
            uri = AttachmentUris.getAttachmentUriWithFallback(attachment);
            if (uri == null) return result;
        }

        result = ImageScaler.decodeScaledBitmap(context, rawData, uri, reqWidth, reqHeight);

        return result;
    }

    @Override
    protected Bitmap processBitmap(Object data, int reqWidth, int reqHeight) {
        return decodeAttachment((EmailSummary)data, reqWidth, reqHeight);
    }
}
