package com.eldaren.email.platform.api;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Where the app keeps its files and databases; AndroidStoragePaths is the implementation.
 */
public interface StoragePaths {
    String getCacheDirPath();

    InputStream openUri(String uriString) throws FileNotFoundException;

    String getAttachmentDbPath(long uid);

    String getBodyDbPath(long uid);

    String getDatabasePathByName(String name);

    String getPrimaryFilesDir();

    String readDebugConfig();
}
