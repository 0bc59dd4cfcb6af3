/*
 * Collects online logs through LocalCacheLogger and uploads the finished files. uploadLogs
 * rotates, which first appends the account summary from buildHeader to the open stream, and then
 * uploads on the calling thread. processPendingLogs does the same upload on an AsyncTask. Files
 * are deleted only after a successful upload, so failed ones stay for the next attempt.
 */
package com.eldaren.email.log;

import android.os.AsyncTask;

import com.eldaren.email.cloud.LogUploader;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;

public class OnlineLogger extends LocalCacheLogger {
    private static OnlineLogger instance;

    public static synchronized OnlineLogger getInstance() {
        if (instance == null) {
            instance = new OnlineLogger(LogConfig.ONLINE_LOG_INTERVAL);
            // openLatestLog runs once, right after creation, inside the synchronized block.
            instance.openLatestLog();
        }
        return instance;
    }

    private OnlineLogger(long interval) {
        super(interval);
    }

    public void uploadLogs() {
        if (this.canUpload() && this.rotate()) {
            this.uploadPendingFiles();
        }
    }

    @Override
    public boolean rotate() {
        if (outputStream != null) {
            try {
                // Write failures are ignored so that rotation still happens.
                outputStream.write(buildHeader().toString().getBytes());
            } catch (Exception e) {

            }
        }
        return super.rotate();
    }

    @Override
    protected void processPendingLogs() {
        if (this.canUpload()) {
            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upload_online_log", "upload_online_log_regular");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    uploadPendingFiles();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    protected void beforeOpen() {
    }

    @Override
    public String getTypeName() {
        return "OnlineLog_";
    }

    private void uploadPendingFiles() {
        File[] files = listLogFiles(getTypeName());
        int cnt = 0;
        if (files != null && files.length > 0) {
            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upload_online_log", "upload_online_log_start");
            for (File file : files) {
                if (LogUploader.uploadAppLog(file)) {
                    cnt++;
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // The event name carries the success count: 3 of 5 files uploaded gives
            // upload_online_log_success_3.
            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upload_online_log", "upload_online_log_success_" + cnt);
        }
    }
}
