/*
 * Decodes images from a byte array or a content URI at reduced resolution, and can crop them to a
 * target aspect. Decoding takes two passes. A bounds-only pass reads the image size,
 * calculateInSampleSize picks a power-of-two sample factor from it, and a second pass decodes the
 * pixels with that factor. Each pass opens its own stream through openStream from the same source.
 * centerCrop is a separate step for subclasses that want the result to fill a fixed frame.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.eldaren.email.log.Logger2;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageScaler extends ImageWorker {

    public ImageScaler(Context context) {
        super(context);
    }

    /**
     * When rawData is non-null it is used and uri is ignored. Any failure returns null, whether an
     * out-of-memory error, an I/O error or any other exception. The finally block closes a stream
     * left open when an exception interrupts either pass.
     */
    public static Bitmap decodeScaledBitmap(Context context, byte[] rawData, Uri uri, int reqWidth, int reqHeight) {
        InputStream stream = null;
        try {
            BitmapFactory.Options options;
            Bitmap bitmap = null;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                stream = openStream(context, rawData, uri);
                // With bounds-only decoding no pixel memory is allocated, so a huge image costs
                // nothing here and only outWidth and outHeight are filled.
                BitmapFactory.decodeStream(stream, null, options);

                if (stream != null) {
                    stream.close();
                    stream = null;
                }

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The bounds pass has already read through the first stream, so a new one is
                // opened from the same bytes or URI for the real decode.
                stream = openStream(context, rawData, uri);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (final OutOfMemoryError oome) {
                Logger2.debug("JadeMail", "scale image failed with " + oome.getMessage());
                oome.printStackTrace();
                return null;
            } catch (final IOException e) {
                e.printStackTrace();
                Logger2.debug("JadeMail", "Attachment scale failed with exception " + e.getMessage());
                return null;
            } catch (final Exception e) {
                Logger2.error("JadeMail", e.getMessage());
                return null;
            }

            return bitmap;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns null if neither source is given or the URI cannot be opened. decodeStream then
     * produces no bitmap and decodeScaledBitmap returns null.
     */
    private static InputStream openStream(Context context, byte[] rawData, Uri uri) {
        InputStream stream = null;
        if (rawData != null) {
            stream = new ByteArrayInputStream(rawData);
        } else if (uri != null) {
            try {

                stream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger2.debug("JadeMail", "Attachment scale failed with exception " + e.getMessage());
            }
        }

        return stream;
    }

    /**
     * Worked example: a 4000x3000 image requested at 400x300 has halves 2000x1500. The factor
     * doubles while both halved sides still exceed the request: 1 to 2 to 4 to 8, and it stops at
     * 8 because 1500/8=187 is not above 300. The decode comes out at 500x375. An image that
     * already fits the request returns 1 without checking the 4096 limit.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        final int maxWidthOrHeight = 4096;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width, while keeping
            // each sampled side at most maxWidthOrHeight.
            while ((height / inSampleSize) > maxWidthOrHeight || (width / inSampleSize) > maxWidthOrHeight
                    || ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Returns null for a null bitmap. When the bitmap is larger than the target on both sides, the
     * largest centered region with the target's aspect ratio is cut out without rescaling.
     * Otherwise a centered window of at most reqWidth by reqHeight is cut. Example: 800x400 at
     * 200x200 compares 4 with 2, so a 400x400 region starting at x=200 is returned.
     */
    protected static Bitmap centerCrop(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null) return null;
        if (bitmap.getWidth() > reqWidth && bitmap.getHeight() > reqHeight) {
            int outWidth;
            int outHeight;
            // Comparing the two scale ratios finds which side is too long for the target aspect;
            // that side is shortened and the other is kept whole.
            if ((float)bitmap.getWidth() / (float)reqWidth > (float)bitmap.getHeight() / (float)reqHeight) {
                outWidth = bitmap.getHeight() * reqWidth / reqHeight;
                outHeight = bitmap.getHeight();
            } else {
                outHeight = bitmap.getWidth() * reqHeight / reqWidth;
                outWidth = bitmap.getWidth();
            }
            return Bitmap.createBitmap(bitmap, Math.max((bitmap.getWidth() - outWidth) / 2, 0),
                    Math.max((bitmap.getHeight() - outHeight) / 2, 0),
                    Math.min(bitmap.getWidth(), outWidth),
                    Math.min(bitmap.getHeight(), outHeight));
        } else {
            return Bitmap.createBitmap(bitmap, Math.max((bitmap.getWidth() - reqWidth) / 2, 0),
                    Math.max((bitmap.getHeight() - reqHeight) / 2, 0),
                    Math.min(bitmap.getWidth(), reqWidth),
                    Math.min(bitmap.getHeight(), reqHeight));
        }
    }
}
