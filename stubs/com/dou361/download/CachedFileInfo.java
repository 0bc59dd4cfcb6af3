// Stand-in for com.dou361.download (the dou361 download library), which no Maven registry serves.
package com.dou361.download;

/**
 * What the download cache knows of the last download: its URL, its status (3 when complete) and
 * the file name in the download directory. Empty strings and status 0 when nothing is recorded.
 */
public class CachedFileInfo {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_COMPLETE = 3;

    private final String downloadUrl;
    private final int status;
    private final String fileName;

    CachedFileInfo(String downloadUrl, int status, String fileName) {
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
        this.status = status;
        this.fileName = fileName == null ? "" : fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }
}
