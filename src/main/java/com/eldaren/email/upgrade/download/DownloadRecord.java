/*
 * Holds the one stored upgrade-download state as a Gson JSON string in AppSettings: save
 * overwrites it whole from the listener callbacks, and load reads it back for UpgradeManager's
 * resume check.
 */
package com.eldaren.email.upgrade.download;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.device.AppSettings;

import java.io.Serializable;

public class DownloadRecord implements Serializable {

    /**
     * The address the download used; the resume check compares it with both the primary and the
     * fallback address.
     */
    @SerializedName("download_url")
    private String downloadUrl = "";

    // keys keep the stored JSON layout
    @SerializedName("b")
    private int status = 0;

    /**
     * Total size, kept as the string form of the task's total size.
     */
    @SerializedName("c")
    private String fileSize = "";

    @SerializedName("d")
    private String fileName = "";

    /**
     * Compared with the offered update's getSdkVersion(); a mismatch rules out resuming.
     */
    @SerializedName("e")
    private int versionCode = 0;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public static DownloadRecord load() {
        String json = AppSettings.getInstance().getUpdateDownloadState();
        DownloadRecord record;
        // With nothing stored, a default record is returned: status 0 and an empty address, which
        // never passes the resume check.
        if (TextUtils.isEmpty(json)) {
            record = new DownloadRecord();
        } else {
            record = new Gson().fromJson(json, DownloadRecord.class);
        }
        return record;
    }

    static void save(String url, int status, String fileSize, String fileName, int versionCode) {
        // A new record is built on each call, so every field is replaced rather than merged with
        // the stored one.
        DownloadRecord record = new DownloadRecord();
        record.setDownloadUrl(url);
        record.setStatus(status);
        record.setFileSize(fileSize);
        record.setFileName(fileName);
        record.setVersionCode(versionCode);
        String json = new Gson().toJson(record, DownloadRecord.class);
        AppSettings.getInstance().setUpdateDownloadState(json);
    }
}
