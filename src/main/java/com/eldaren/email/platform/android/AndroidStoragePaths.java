/*
 * Resolves app-private storage locations and opens content for shared code through StoragePaths.
 * Directory and database paths come from the stored Context as absolute path strings, and
 * per-account databases are named from a numeric uid plus a suffix. As with the other platform
 * singletons, init creates the instance once and getInstance throws until it has.
 */
package com.eldaren.email.platform.android;

import android.content.Context;
import android.net.Uri;

import com.eldaren.email.platform.api.StoragePaths;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidStoragePaths implements StoragePaths {
    private static AndroidStoragePaths instance;

    private Context context;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AndroidStoragePaths(context);
        }
    }

    public static AndroidStoragePaths getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("please call init first!");
        }
        return instance;
    }

    private AndroidStoragePaths(Context context) {
        this.context = context;
    }

    public String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public InputStream openUri(String uriString) throws FileNotFoundException {
        // The string is parsed as-is and opened through the ContentResolver, which throws
        // FileNotFoundException when it cannot open the URI; the caller closes the returned
        // stream.
        Uri uri = Uri.parse(uriString);
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public String getAttachmentDbPath(long uid) {
        // For uid 42 this yields the absolute path of 42.db_att in the app's database directory;
        // the body database uses the same uid with .db_body.
        return context.getDatabasePath((uid + ".db_att")).getAbsolutePath();
    }

    @Override
    public String getBodyDbPath(long uid) {
        return context.getDatabasePath((uid + ".db_body")).getAbsolutePath();
    }

    @Override
    public String getDatabasePathByName(String name) {
        return context.getDatabasePath(name).getAbsolutePath();
    }

    @Override
    public String getPrimaryFilesDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String readDebugConfig() {
        // try-with-resources closes the asset stream, and a missing asset or read failure yields
        // null instead of an exception.
        try (InputStream inputStream = context.getResources().getAssets().open("log_debug_config.json")) {
            return IOUtils.toString(inputStream);
        } catch (IOException e) {
            return null;
        }
    }
}
