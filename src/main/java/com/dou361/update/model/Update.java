/*
 * Serializable holder for one available update: the new version code and name, update mode,
 * download URL, target file path, description, title, notification id, file size and MD5 string.
 * Each field has a plain getter and setter that stores or returns the value unchanged. There are
 * no checks, so null strings and zero numbers pass straight through.
 */
package com.dou361.update.model;

import java.io.Serializable;

public class Update implements Serializable {

    /** 最新版本号 */
    private int versionCode;

    /** 最新版本名称 */
    private String versionName;

    /** 更新方式 */
    private int updateMode;

    /** 下载链接 */
    private String downloadUrl;

    /** 下载文件的目标 **/
    private String filePath;

    /** 描述 **/
    private String description;

    /** 标题 **/
    private String title;

    /** 通知Id **/
    private int notifyId;

    /** 文件大小 **/
    private long fileSize;

    /**
     * Kept as a string exactly as set; nothing in this class compares it with a file.
     */
    private String md5;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = updateMode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A long, so sizes past the int range fit; UpdateUtils.formatSize accepts it once it is
     * widened to double.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
