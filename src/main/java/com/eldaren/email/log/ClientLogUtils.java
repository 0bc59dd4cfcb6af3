/*
 * Turns on the file, online and event loggers at startup and sends usage reports to the cloud
 * config service in the background. init() runs once and needs mounted external storage and both
 * storage permissions. It applies a fixed level table to each logger that is itself enabled, and
 * when a device app id is set, server-supplied log flags further gate the online and event
 * loggers. applyFlags toggles those two loggers directly. reportDailyStats, reportEvent and
 * reportEmergency each run CloudConfigClient.sendActiveUserData off the calling thread, with first
 * argument 0, 1 or 2.
 */
package com.eldaren.email.log;

import android.content.Context;

import com.eldaren.email.cloud.CloudConfigClient;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.task.Task;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.async.TaskExecutor;

import java.util.concurrent.TimeUnit;

public class ClientLogUtils {
    /**
     * One day in milliseconds (86,400,000). It gates the daily report here and is the event
     * logger's rotation interval.
     */
    static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Level table passed to Logger2.applyLevels for the local file logger; its eight entries are
     * read by Logger2, not here.
     */
    public static final int[] APP_LOG_LEVELS = {
            0,
            0,
            1,
            1,
            2,
            2,
            1,
            0
    };

    /**
     * Level table applied to the online logger.
     */
    static final int[] LOCAL_CACHE_LOG_LEVELS = {
            0,
            0,
            0,
            1,
            2,
            2,
            2,
            0
    };

    /**
     * Level table applied to the event logger; only its last entry is nonzero.
     */
    static final int[] EVENT_LOG_LEVELS = {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            2
    };

    /**
     * Set only after a full pass, so an early return for missing storage or permission lets a
     * later call retry.
     */
    private static boolean initialized = false;

    public synchronized static void init() {
        if (initialized) {
            return;
        }
        if (!AppRuntime.isExternalStorageMounted()) {
            return;
        }
        if (!Permissions.hasReadExternalStorage(AppRuntime.getContext()) ||
                !Permissions.hasWriteExternalStorage(AppRuntime.getContext())) {
            return;
        }

        if (LocalFileLogger.getInstance().isEnabled()) {
            Logger2.applyLevels(LocalFileLogger.getInstance(), APP_LOG_LEVELS);
        }
        // A device app id of 0 skips the server flags, and both cache loggers are leveled whenever
        // they are enabled.
        if (AppSettings.getInstance().getDeviceAppId() == 0) {
            if (OnlineLogger.getInstance().isEnabled()) {
                Logger2.applyLevels(OnlineLogger.getInstance(), LOCAL_CACHE_LOG_LEVELS);
            }
            if (EventLogger.getInstance().isEnabled()) {
                Logger2.applyLevels(EventLogger.getInstance(), EVENT_LOG_LEVELS);
            }
        } else {
            // Bit 0 gates the event logger and bit 1 the online logger; for example, flags of 2
            // level only the online logger.
            int logFlags = AppSettings.getInstance().getLogFlags();
            boolean eventLogEnabled = (logFlags & 0x01) > 0;
            boolean onlineLogEnabled = (logFlags & 0x02) > 0;
            if (onlineLogEnabled && OnlineLogger.getInstance().isEnabled()) {
                Logger2.applyLevels(OnlineLogger.getInstance(), LOCAL_CACHE_LOG_LEVELS);
            }
            if (eventLogEnabled && EventLogger.getInstance().isEnabled()) {
                Logger2.applyLevels(EventLogger.getInstance(), EVENT_LOG_LEVELS);
            }
        }
        Logger2.log(Logger2.LogCategory.APP, "ClientLogUtils init() success");
        initialized = true;
    }

    /**
     * Does nothing unless both storage permissions are granted. For example, flags 3 enable both
     * loggers, 1 enables only the event logger and 0 disables both.
     */
    public static void applyFlags(int flags) {
        if (Permissions.hasReadExternalStorage(AppRuntime.getContext()) &&
                Permissions.hasWriteExternalStorage(AppRuntime.getContext())) {
            boolean eventLogEnabled = (flags & 0x01) > 0;
            boolean onlineLogEnabled = (flags & 0x02) > 0;
            EventLogger.getInstance().setEnabled(eventLogEnabled);
            OnlineLogger.getInstance().setEnabled(onlineLogEnabled);
        }
    }

    /**
     * Reports at most once per DAY_MILLIS. With the last report at time T, a call before T +
     * 86,400,000 ms queues nothing.
     */
    public static void reportDailyStats() {
        final long lastReport = AppSettings.getInstance().getReportActiveTime();
        final long now = System.currentTimeMillis();
        if (now - lastReport >= DAY_MILLIS) {
            TaskExecutor.executePrioritized(new Runnable() {
                @Override
                public void run() {
                    // A stored time of 0 means no earlier report, so the per-change-set counts are
                    // skipped and only the active user data is sent.
                    if (lastReport > 0) {
                        Context context = AppRuntime.getContext();
                        for (MailStore.ChangeSet changeSet : MailStore.getInstance().getChangeSets(lastReport, now)) {
                            AnalyticsTracker.trackTimedEvent(context, "count_daily_new_messages", changeSet.fromId);
                            AnalyticsTracker.trackTimedEvent(context, "count_daily_new_attachment_messages", changeSet.toId);

                            if (changeSet.ids != null) {
                                for (Long id : changeSet.ids) {
                                    AnalyticsTracker.trackTimedEvent(context, "count_messages_read_delay", id);
                                }
                            }
                        }
                    }
                    CloudConfigClient.sendActiveUserData(0, null, null);
                    // Saved after the sends, so the next day's window and change-set query start
                    // at this run's now.
                    AppSettings.getInstance().setReportActiveTime(now);
                }
            }, Task.TaskPriority.BACKGROUND, true);
        }
    }

    /**
     * Queues one event send at background priority and returns without waiting for it.
     */
    public static void reportEvent(final String event, final String type) {
        TaskExecutor.executePrioritized(new Runnable() {
            public void run() {
                CloudConfigClient.sendActiveUserData(1, event, type);
            }
        }, Task.TaskPriority.BACKGROUND, true);
    }

    /**
     * Runs the send at EMERGENCY priority, then runs the handler in onPostExecute so the caller
     * hears when the send has finished. A null handler is skipped.
     */
    public static void reportEmergency(final String event, final String type, final Runnable emergencyReportHandle) {
        BackgroundTask<Void, Void, Void> backgroundTask = new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CloudConfigClient.sendActiveUserData(2, event, type);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(emergencyReportHandle != null) {
                    emergencyReportHandle.run();
                }
            }
        };
        backgroundTask.setPriority(Task.TaskPriority.EMERGENCY);
        backgroundTask.executeWith(true);
    }
}
