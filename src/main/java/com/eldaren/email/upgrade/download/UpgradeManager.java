/*
 * Routes upgrade-download intents to a single UpgradeDownloader and owns the directory where
 * downloads are saved. handleIntent reads the action extra. A start checks the stored
 * DownloadRecord to choose between resuming and starting fresh. A toggle pauses or resumes
 * depending on the downloader's status, and a cancel drops the download and its notification. The
 * downloader survives between intents, so its status decides whether a new start request is
 * ignored.
 */
package com.eldaren.email.upgrade.download;

import android.content.Intent;
import android.text.TextUtils;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.upgrade.check.UpdateInfo;

import java.io.File;

public class UpgradeManager {

    private static UpgradeManager instance;
    private UpgradeDownloader downloader;
    private String filePath = "";

    private UpgradeManager() {
        String packageName = AppRuntime.getPackageName();
        File externalDir = AppRuntime.getExternalStorageDir();
        // The directory is the external storage dir plus the last segment of the package name, so
        // com.example.mail gives a mail folder under external storage; without external storage
        // the path stays empty.
        if (externalDir != null) {
            filePath = externalDir.getAbsolutePath() + File.separator +
                    packageName.substring(packageName.lastIndexOf(".") + 1);
        }
    }

    public static synchronized UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    public void handleIntent(Intent intent) {
        // 0: start or retry, 1: pause/resume toggle, 2: cancel
        final int action = intent.getIntExtra("action", 0);
        if (action == 0) {
            if (intent.hasExtra("update")) {
                boolean canResume = false;
                UpdateInfo upgradeInfo = (UpdateInfo) intent.getSerializableExtra("update");
                DownloadRecord record = DownloadRecord.load();
                int status = record.getStatus();
                // resumable when paused (2), failed (5) or still downloading (1)
                if (upgradeInfo.getSdkVersion() == record.getVersionCode()
                        && (TextUtils.equals(upgradeInfo.getMd5(), record.getDownloadUrl())
                        || TextUtils.equals(upgradeInfo.getDescription(), record.getDownloadUrl()))
                        && (status == 2 ||
                                status == 5 ||
                                status == 1)) {
                    canResume = true;
                }
                // A request that cannot resume discards the old downloader, and that also clears
                // its stored state.
                if (downloader != null && !canResume) {
                    downloader.cancelDownload();
                    downloader = null;
                }
                if (downloader == null) {
                    downloader = new UpgradeDownloader(upgradeInfo);
                } else if (downloader.getStatus() == 1 || downloader.getStatus() == 4) {
                    return;
                }
                // The stored download continues on the fallback only when its address is the
                // fallback and differs from the primary; for example, a paused record on the
                // fallback address resumes there, and otherwise the primary is used.
                boolean isFallback = TextUtils.equals(upgradeInfo.getDescription(), record.getDownloadUrl())
                && !TextUtils.equals(upgradeInfo.getMd5(), record.getDownloadUrl());
                downloader.startDownload(canResume && isFallback);
            } else {
                // Without an update extra, as in the retry notification's intent, the existing
                // downloader resumes on its current address.
                if (downloader != null) {
                    downloader.resumeDownload();
                }
            }
        } else if (action == 1 && downloader != null) {
            int status = downloader.getStatus();
            // Toggle: a downloading or starting task pauses and a paused one resumes; other states
            // are ignored.
            if (status == 1
                    || status == 4) {
                AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upgrade_app", "upgrade_notification_pause_" + AppRuntime
                        .getChannelName());
                downloader.pauseDownload();
                NotificationCenter.getInstance().showUpgradeError(1);
            } else if (status == 2) {
                AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upgrade_app", "upgrade_notification_restart_" + AppRuntime
                        .getChannelName());
                downloader.resumeDownload();
                NotificationCenter.getInstance().showUpgradeError(0);
            }
        } else if (action == 2) {
            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upgrade_app", "upgrade_notification_cancel_" + AppRuntime
                    .getChannelName());
            if (downloader != null) {
                downloader.cancelDownload();
            }
            NotificationCenter.getInstance().cancelUpgradeNotification();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
