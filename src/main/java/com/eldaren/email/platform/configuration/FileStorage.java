/*
 * Answers storage questions for the platform layer from an Android Context. Attachment and body
 * files for a given id live under the app's database directory, and stream reads go through the
 * ContentResolver. The external temp directory falls back to the cache directory. getLogDir
 * returns the text of a bundled asset rather than a path.
 */
package com.eldaren.email.platform.configuration;

import android.content.Context;
import android.net.Uri;

import com.eldaren.email.platform.environment.IFileStorage;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileStorage implements IFileStorage{
    private Context context;
    private String attachmentAuthority;

    public FileStorage(Context context_){
        context = context_;
        attachmentAuthority = context.getPackageName() + ".attachmentprovider";
    }

    @Override
    public String getFilesDir() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public InputStream openFile(String path) throws FileNotFoundException {
        // path must be a URI string; openInputStream throws FileNotFoundException when nothing can
        // be opened for it.
        Uri uri = Uri.parse(path);
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public String getFilePathById(long cachedAttId) {
        // Example: id 42 gives <database dir>/42.db_att, and getFileDirById uses .db_body the same
        // way.
        return context.getDatabasePath(cachedAttId + ".db_att").getAbsolutePath();
    }

    @Override
    public String getFileDirById(long fileId) {
        return context.getDatabasePath(fileId + ".db_body").getAbsolutePath();
    }

    @Override
    public String getDbPath(String dbName) {
        return context.getDatabasePath(dbName).getAbsolutePath();
    }

    @Override
    public String getCacheDir() {
        return attachmentAuthority;
    }

    @Override
    public String getTempDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getExternalDir() {
        File root = UIEnvironmentUtils.getRootExternalFilesDirectory();
        if (root == null){
            root = context.getCacheDir();
        }
        File temp = new File(root, "tmp_attachment");
        temp.mkdirs();

        return temp.getAbsolutePath();
    }

    @Override
    public String getLogDir() {
        String dir = null;
        // A missing or unreadable asset is swallowed and yields null; try-with-resources closes
        // the stream either way.
        try (InputStream in = context.getResources().getAssets().open("log_debug_config.json")) {
            dir = IOUtils.toString(in);
        }catch (IOException ignored){}
        return dir;
    }
}
