package com.eldaren.email.convert.contact;

import com.eldaren.email.imagecache.ImageCache;

/**
 * Pictures of contacts (the account's own comes with ResolveRecipients) kept in the image cache
 * under the address's icon name, which WebImageView.setImageNameWrapper looks up first.
 */
public class ContactPictures {

    /**
     * The image cache name of the address's picture; null for an empty address.
     */
    public static String find(String email) {
        return ImageCache.iconFileName(email);
    }

    /**
     * Replaces the picture stored under the name; nothing is stored without a name.
     */
    public static void store(String name, byte[] data) {
        if (name != null) {
            ImageCache.getInstance().saveImage(name, data);
        }
    }
}
