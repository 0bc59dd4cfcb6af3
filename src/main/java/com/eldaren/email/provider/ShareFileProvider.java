package com.eldaren.email.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The FileProvider through which files (attachments, shared files, downloaded upgrades, camera
 * pictures) are handed to other apps as content uris. Its authority is the package name plus
 * ".fileprovider", the same one AttachmentUtilities.FILE_PROVIDER_AUTHORITY names.
 */
public class ShareFileProvider extends FileProvider {
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Throws IllegalArgumentException, as FileProvider does, for a file outside the shared paths.
     */
    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
    }
}
