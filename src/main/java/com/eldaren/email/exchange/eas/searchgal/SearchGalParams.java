/*
 * Holds the settings for one directory search in final fields that are checked once, in the
 * constructor. The key must not be empty, and start plus count may be at most 100.
 * SearchGalCommand reads these values to build its request, and the optional picture limits pass
 * through unchanged.
 */
package com.eldaren.email.exchange.eas.searchgal;

import android.text.TextUtils;
import com.eldaren.email.utils.common.TextUtilities;

public class SearchGalParams {
    private final String key;
    private final int start;
    private final int count;
    private final PictureParams pictureParams;

    public SearchGalParams(String key, int start, int count) {
        this(key, start, count, null);
    }

    public SearchGalParams(String key, int start, int count, PictureParams pictureParams) {
        if(TextUtils.isEmpty(key)) {
            throw new RuntimeException("key must not be empty");
        } else if(start + count > 100) {
            throw new RuntimeException("exceed limit");
        } else {
            this.key = key;
            this.start = start;
            this.count = count;
            this.pictureParams = pictureParams;
        }
    }

    /**
     * A null key is rejected. A key of four or more characters always passes, and a shorter one
     * passes only if TextUtilities.isSearchableText accepts it.
     */
    public static boolean isValidKey(String key) {
        return key != null && (key.length() >= 4 || TextUtilities.isSearchableText(key));
    }

    public String getKey() {
        return this.key;
    }

    public int getStart() {
        return this.start;
    }

    public int getCount() {
        return this.count;
    }

    public PictureParams getPictureParams() {
        return this.pictureParams;
    }

    public static class PictureParams {
       private int maxSize;
       private int maxPictures;

       int getMaxSize() {
          return this.maxSize;
       }

       int getMaxPictures() {
          return this.maxPictures;
       }
    }
}
