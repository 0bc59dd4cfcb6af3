// Stand-in for com.dou361.download (the dou361 download library), which no Maven registry serves.
package com.dou361.download;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The download directory and the record of the last download, kept in the file
 * "download_cache.properties" in that directory (keys url, status, fileName).
 */
public class CacheManager {
    static final String RECORD_FILE = "download_cache.properties";

    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * The downloads folder of the external storage.
     */
    public String getDownloadDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        return dir.getAbsolutePath();
    }

    /**
     * Reads the record; a missing or unreadable record gives an empty info.
     */
    public static CachedFileInfo getCachedFileInfo() {
        File record = new File(getInstance().getDownloadDir(), RECORD_FILE);
        Properties properties = new Properties();
        if (record.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(record);
                properties.load(in);
            } catch (IOException e) {
                properties.clear();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        int status;
        try {
            status = Integer.parseInt(properties.getProperty("status", "0"));
        } catch (NumberFormatException e) {
            status = CachedFileInfo.STATUS_NONE;
        }
        return new CachedFileInfo(properties.getProperty("url"), status, properties.getProperty("fileName"));
    }
}
