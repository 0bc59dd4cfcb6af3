package com.eldaren.email.platform.storage;

import android.content.Context;
import android.net.Uri;

import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Where mail data lies on the device: attachment and body files per account under the app's
 * files directory, temporary files in its cache directory. Content uris are opened through the
 * ContentResolver.
 */
public class PathProvider {
    private static final String ATTACHMENT_DIR = "attachments";
    private static final String BODY_DIR = "bodies";

    private static PathProvider instance;

    private final Context context;

    private PathProvider(Context context) {
        this.context = context;
    }

    public static synchronized PathProvider getInstance() {
        if (instance == null) {
            Context context = AppRuntime.getContext();
            if (context == null) {
                throw new IllegalStateException("Application context is null");
            }
            instance = new PathProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The attachment directory of the account; "." gives the directory that holds them all.
     */
    public String getAttachmentPath(String name) {
        return new File(new File(context.getFilesDir(), ATTACHMENT_DIR), name).getAbsolutePath();
    }

    public String getAttachmentPath(long accountId) {
        return getAttachmentPath(Long.toString(accountId));
    }

    /**
     * The body directory of the account; "." gives the directory that holds them all.
     */
    public String getBodyPath(String name) {
        return new File(new File(context.getFilesDir(), BODY_DIR), name).getAbsolutePath();
    }

    public String getBodyPath(long accountId) {
        return getBodyPath(Long.toString(accountId));
    }

    /**
     * The directory for temporary files (the app's cache directory).
     */
    public String getCacheDir() {
        return context.getCacheDir().getAbsolutePath();
    }

    public String getTempDir() {
        return getCacheDir();
    }

    public String getTempDirectory() {
        return getCacheDir();
    }

    public String getTempDirectoryPath() {
        return getCacheDir();
    }

    public InputStream openInputStream(String uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    public InputStream openStream(String uri) throws FileNotFoundException {
        return openInputStream(uri);
    }
}
