/*
 * Decodes images from a byte array or a content URI at reduced resolution and crops them to a
 * requested frame. decodeSampledBitmap reads the source twice. A bounds-only pass feeds
 * calculateInSampleSize, then a freshly opened stream decodes at that power-of-two sample.
 * cropCenter trims a decoded bitmap around its middle. Decoding failures, including out-of-memory,
 * yield null.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.eldaren.email.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class ImageResizer extends ImageWorker {

    public ImageResizer(Context context) {
        super(context);
    }

    public static Bitmap decodeSampledBitmap(Context context, byte[] content, Uri uri,
            int reqWidth,
            int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream input = null;
        try {
            // First pass reads only the bounds to pick the sample size
            options.inJustDecodeBounds = true;
            input = openStream(context, content, uri);
            BitmapFactory.decodeStream(input, null, options);

            if (input != null) {
                input.close();
                // Clearing input means that if reopening fails, the finally block does not touch
                // the stream already closed.
                input = null;
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            // The first stream was consumed by the bounds pass, so a new one is opened for the
            // real decode.
            input = openStream(context, content, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            LogUtils.debug("JadeMail", "scale image failed with " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.debug("JadeMail", "Attachment scale failed with exception " + e.getMessage());
            return null;
        } catch (Exception e) {
            LogUtils.e("JadeMail", e.getMessage());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private static InputStream openStream(Context context, byte[] content, Uri uri) {
        InputStream result = null;
        if (content != null) {
            result = new ByteArrayInputStream(content);
        } else if (uri != null) {
            try {
                result = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogUtils.debug("JadeMail", "Attachment scale failed with exception " + e.getMessage());
            }
        }

        return result;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Half dimensions of the source image
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Double inSampleSize while either side is larger than 4096 or both
            // halves are still larger than the requested height and width.
            while ((height / inSampleSize) > 4096 || (width / inSampleSize) > 4096
                    || ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)) {
                // Example: a 4000x3000 source with a 500x500 request has halves 2000x1500. At 1
                // and 2 both halves exceed 500, so the loop doubles. At 4, 1500/4=375 fails and
                // neither side exceeds 4096, giving 4, about 1000x750.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 从中点裁剪出请求大小的区域；原图两边都更大时，扩大为同宽高比的最大区域
     * 
     * @param source the bitmap to crop, may be null
     * @param reqWidth
     * @param reqHeight
     * @return the cropped bitmap, or null if source is null
     */
    public static Bitmap cropCenter(Bitmap source, int reqWidth, int reqHeight) {
        if (source == null) {
            return null;
        }

        int targetWidth = reqWidth;
        int targetHeight = reqHeight;

        if (source.getWidth() > targetWidth && source.getHeight() > targetHeight) {
            float scaleWidth = ((float) source.getWidth()) / targetWidth;
            float scaleHeight = ((float) source.getHeight()) / targetHeight;
            // Example: a 1000x500 source with a 200x200 request has scales 5 and 2.5; width wins,
            // so the target becomes 500*200/200=500 wide and 500 high, cropped from x=250, y=0.
            if (scaleWidth > scaleHeight) {
                targetWidth = source.getHeight() * targetWidth / targetHeight;
                targetHeight = source.getHeight();
            } else {
                targetHeight = source.getWidth() * targetHeight / targetWidth;
                targetWidth = source.getWidth();
            }
        }

        // Where the source is smaller than the request on a side, the offset clamps to 0 and the
        // crop takes the full source length, so the result can be smaller than requested.
        int startPixelX = Math.max((source.getWidth() - targetWidth) / 2, 0);
        int startPixelY = Math.max((source.getHeight() - targetHeight) / 2, 0);
        int cropWidth = Math.min(source.getWidth(), targetWidth);
        int cropHeight = Math.min(source.getHeight(), targetHeight);

        return Bitmap.createBitmap(source, startPixelX, startPixelY, cropWidth, cropHeight);
    }

}
