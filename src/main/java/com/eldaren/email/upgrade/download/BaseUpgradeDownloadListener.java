/*
 * Reacts to DownloadTask callbacks for an app-upgrade download, keeping the saved DownloadRecord,
 * the upgrade notification and analytics in step with each state change. Every callback reports a
 * numeric status to the subclass through setStatus. The completion, failure and pause callbacks
 * also save the record that UpgradeManager later reads to decide whether a download can resume. A
 * finished file is verified before the install dialog is launched. An invalid file or a bad URL
 * response switches once to the fallback address through startFallback, while a download that
 * cannot resume is handed to restart.
 */
package com.eldaren.email.upgrade.download;

import android.content.Intent;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.upgrade.UpgradeDialogActivity;
import com.eldaren.email.upgrade.UpgradeEventLogger;
import com.eldaren.email.upgrade.UpgradeEventLogger.UpgradeEventType;
import com.eldaren.email.upgrade.UpgradeHelper;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.helper.ToastManager;

import java.io.File;

abstract class BaseUpgradeDownloadListener implements DownloadTask.DownloadListener {
    /**
     * True while the fallback address is in use; the subclass rewrites it on each start, so
     * getUrl, tryFallback and the analytics suffix follow the task that is running.
     */
    boolean fallback;
    UpdateInfo upgradeInfo;
    /**
     * Time of the last progress notification update; it starts at 0, so the first callback passes
     * the throttle.
     */
    private long lastProgressTime = 0;

    BaseUpgradeDownloadListener(UpdateInfo upgradeInfo, boolean fallback) {
        this.fallback = fallback;
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    public void onProgress(DownloadTask task) {
        // 1: downloading
        setStatus(1);
        long currentTime = System.currentTimeMillis();
        // Throttles notification updates to one per more than 100 ms: with the last update at
        // 1000, a callback at 1050 is skipped (gap 50) and one at 1101 is shown (gap 101), while
        // setStatus still runs on every call.
        if(currentTime - lastProgressTime > 100) {
            lastProgressTime = currentTime;
            long progress = task.getProgress();
            // Negative progress never reaches the notification.
            if(progress >= 0) {
                NotificationCenter.getInstance().showUpgradeProgress(progress);
            }
        }
    }

    /**
     * Saves the finished state before verifying, so a file that then fails verification is still
     * recorded with status 3; on success the notification and the dialog activity both point at
     * the same saved file.
     */
    @Override
    public void onComplete(DownloadTask task) {
        // 3: finished
        DownloadRecord.save(task.getUrl(), 3, String.valueOf(task
                .getTotalSize()), task.getFileName(), upgradeInfo.getSdkVersion());
        setStatus(3);

        File saveFile = new File(UpgradeManager.getInstance().getFilePath(), task.getFileName());
        if (UpgradeHelper.verifyApk(AppRuntime.getContext(), saveFile, true)) {
            if (Logger2.ENABLED) {
                Logger2.info(LogCategory.UPDATE, "Success, ---> url=" + getUrl());
            }
            trackEvent("upgrade_download_finishdown_", fallback);
            NotificationCenter.getInstance().showUpgradeNotification(saveFile);
            Intent intent = new Intent(AppRuntime.getContext(), UpgradeDialogActivity.class);
            intent.putExtra("update" , upgradeInfo);
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", 1);
            intent.putExtra("save_path" , saveFile.getAbsolutePath());
            intent.putExtra("activityTrack", Breadcrumb.forContext(AppRuntime.getContext()));
            AppRuntime.getContext().startActivity(intent);
        } else {
            // Invalid file: the event is logged under the fallback or primary type that matches
            // the current address, then one switch to the fallback is attempted.
            trackEvent("upgrade_download_fail_file_invalid_", fallback);
            if (fallback) {
                UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.FALLBACK_FILE_INVALID, getUrl());
            } else {
                UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.FILE_INVALID, getUrl());
            }
            tryFallback();
        }
    }

    @Override
    public void onStart(DownloadTask task) {
        // 4: started or restarted
        setStatus(4);
        long progress = task.getProgress();
        // Progress above zero at start means an earlier partial download is being continued.
        if(progress > 0) {
            trackEvent("upgrade_download_resume_", fallback);
        }
        // Clamps to 100 before the int cast, so a larger value such as 250 shows as 100.
        NotificationCenter.getInstance().showUpgradeReady(progress > 100 ? 100 : (int) progress);
    }

    @Override
    public void onFailed(DownloadTask task, int error) {
        // 5: error
        setStatus(5);
        // Status 5 is saved so that a later start with the same version and address counts as
        // resumable.
        DownloadRecord.save(task.getUrl(), 5, String.valueOf(task
                .getTotalSize()), task.getFileName(), upgradeInfo.getSdkVersion());
        if (Logger2.ENABLED) {
            Logger2.error(LogCategory.UPDATE, "Download error, error type=" + error);
        }
        trackEvent("upgrade_download_error_", fallback);
        // Every error is first tracked under a generic event and then by kind; unlisted codes stop
        // after the generic event.
        switch (error) {
            case 1:
                trackEvent("upgrade_download_error_sd_no_memory_", fallback);
                ToastManager.show(R.string.jjdxm_update_downloading_sd_no_memory);
                NotificationCenter.getInstance().cancelUpgradeNotification();
                break;
            // The network branch cancels the progress notification and then shows a status
            // notification, while the storage branch only cancels it.
            case 2:
                trackEvent("upgrade_download_error_network_not_available_", fallback);
                ToastManager.show(R.string.jjdxm_update_downloading_block);
                NotificationCenter.getInstance().cancelUpgradeNotification();
                NotificationCenter.getInstance().showUpgradeStatus();
                break;
            // Content-length and response-code errors concern the address itself, so both try the
            // fallback; when already on the fallback they only cancel the notification.
            case 3:
                trackEvent("upgrade_download_error_content_length_", fallback);
                if (fallback) {
                    UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.FALLBACK_URL_CONTENT_ERROR, getUrl());
                } else {
                    UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.URL_CONTENT_ERROR, getUrl());
                }

                tryFallback();
                break;
            case 4:
                trackEvent("upgrade_download_error_response_code_", fallback);
                if (fallback) {
                    UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.FALLBACK_URL_RESPONSE_ERROR, getUrl());
                } else {
                    UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.URL_RESPONSE_ERROR, getUrl());
                }
                tryFallback();
                break;
            case 5:
                // A download that cannot resume is started over from the same address by the
                // subclass.
                trackEvent("upgrade_download_error_cannot_resume_", fallback);
                restart();
                break;
            case 20:
                // File-save errors log the title rather than the address, and neither retry nor
                // fall back.
                UpgradeEventLogger.getInstance().logEvent(UpgradeEventType.DOWNLOAD_SAVE_FILE_ERROR, upgradeInfo.getTitle());
                NotificationCenter.getInstance().cancelUpgradeNotification();
                break;
            default:
                break;
        }
    }

    /**
     * Pausing saves status 2, which UpgradeManager treats as resumable, and updates the
     * notification with code 1.
     */
    @Override
    public void onCancel(DownloadTask task) {
        // 2: paused
        DownloadRecord.save(task.getUrl(), 2, String.valueOf(task
                .getTotalSize()), task.getFileName(), upgradeInfo.getSdkVersion());
        setStatus(2);
        trackEvent("upgrade_download_pause_", fallback);
        NotificationCenter.getInstance().showUpgradeError(1);
    }

    private String getUrl() {
        // The address the running task uses: getDescription() on the fallback, getMd5() otherwise,
        // matching what the subclass hands to DownloadTask.
        return fallback ? upgradeInfo.getDescription() : upgradeInfo.getMd5();
    }

    private void tryFallback() {
        String md5 = upgradeInfo.getMd5();
        String url = upgradeInfo.getDescription();
        // Gives up when already on the fallback or when both addresses are the same, so a failing
        // fallback never starts itself again.
        if (fallback || TextUtils.equals(md5, url)) {
            NotificationCenter.getInstance().cancelUpgradeNotification();
        } else {
            AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upgrade_app", "upgrade_fallback_" + AppRuntime.getChannelName());
            startFallback();
        }
    }

    private void trackEvent(String action, boolean isFallback) {
        // Appends a fallback marker and the channel: action upgrade_download_pause_ on the
        // fallback becomes upgrade_download_pause_after_fallback_ followed by the channel name.
        AnalyticsTracker.trackEvent(AppRuntime.getContext(), "upgrade_app", action + (isFallback ?
                "after_fallback_" : "") + AppRuntime.getChannelName());
    }

    /**
     * Subclass hooks: switch to the fallback address, start over from the current address, and
     * record the status code each callback reports.
     */
    abstract void startFallback();

    abstract void restart();

    abstract void setStatus(int status);
}
