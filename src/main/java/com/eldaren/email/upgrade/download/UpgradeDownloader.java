/*
 * Concrete listener that owns at most one DownloadTask. It starts the task on the shared thread
 * pool from either the primary or the fallback address, and keeps the status the callbacks report
 * so UpgradeManager can query it.
 */
package com.eldaren.email.upgrade.download;

import android.os.AsyncTask;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.upgrade.check.UpdateInfo;

import java.io.IOException;

class UpgradeDownloader extends BaseUpgradeDownloadListener {
    private DownloadTask downloadTask;
    private int status;

    UpgradeDownloader(UpdateInfo upgradeInfo) {
        super(upgradeInfo, false);
    }

    int getStatus() {
        return status;
    }

    void startDownload(boolean fallback) {
        try {
            // Set before the task is built, so callbacks raised by the new task see the right
            // address.
            this.fallback = fallback;
            downloadTask = new DownloadTask(fallback ? upgradeInfo.getDescription() : upgradeInfo.getMd5(),
                    UpgradeManager.getInstance().getFilePath(),
                    upgradeInfo.getSdkVersion(),
                    upgradeInfo.getTitle(),
                    this);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IOException e) {
            Logger2.logException(LogCategory.UPDATE, e, "Unable to create download task");
            // 0: no download
            status = 0;
        }
    }

    /**
     * Unlike cancelDownload, leaves the stored record and the status untouched, so the download
     * stays resumable.
     */
    void pauseDownload() {
        if (downloadTask != null) {
            downloadTask.cancelDownload();
            downloadTask = null;
        }
    }

    void cancelDownload() {
        // 3: finished, 0: no download
        if (status != 3) {
            if (downloadTask != null) {
                downloadTask.cancelDownload();
                downloadTask = null;
            }
            com.eldaren.email.device.AppSettings.getInstance().clearUpdateDownloadState();
            status = 0;
        }
    }

    void resumeDownload() {
        startDownload(fallback);
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void restart(){
        // Cancels first, so the old task and the stored state are dropped before a new task starts
        // from the same address.
        cancelDownload();
        startDownload(fallback);
    }

    @Override
    public void startFallback() {
        startDownload(true);
    }
}
