/*
 * Serializable holder for one update's details, filled through setters and read through getters.
 * It does no validation, so any field left unset keeps its default of zero or null. Being
 * Serializable, an instance can be written with standard Java object serialization and read back
 * the same way.
 */
package com.eldaren.email.upgrade.check;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    private int versionCode;
    private int updateType;
    private int sdkVersion;

    private String url;
    private String md5;
    //升级信息描述

    private String description;
    private String title;
    /**
     * Set independently of url. Nothing in this class ties the two together or checks that the
     * path exists.
     */
    private String filePath;
    private String changeLog;

    /**
     * The class fixes no unit or clock for this value. It stores whatever number the setter
     * receives.
     */
    private long timestamp;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
