/*
 * Builds the upgrade notifications from the application context: a custom progress view with pause
 * and cancel buttons, an install prompt for the finished file and a retry prompt. The singleton
 * keeps one builder and the RemoteViews made by createProgressNotification. toggleResumeButton and
 * updateProgress change these in place and rebuild, so both depend on a progress notification
 * having been created first. Each button or tap sends an ACTION_DOWNLOAD intent to EldarenService,
 * with an action extra that uses the same codes UpgradeManager.handleIntent reads.
 */
package com.eldaren.email.upgrade.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.service.EldarenService;

import java.io.File;

public class UpgradeNotifications {
    private final Context context;
    @SuppressLint("StaticFieldLeak")
    private static UpgradeNotifications instance;
    /**
     * Shared by the progress, toggle and update calls; the install and retry notifications use
     * their own builders, so this one is left as it is.
     */
    private NotificationCompat.Builder builder;
    /**
     * Null until createProgressNotification runs; updateProgress needs it set, while
     * toggleResumeButton skips the text change when it is null.
     */
    private RemoteViews remoteViews;

    private UpgradeNotifications(Context context) {
        this.context = context;
        builder = new NotificationCompat.Builder(context);
    }

    public static synchronized UpgradeNotifications getInstance() {
        if (instance == null) {
            Context context = AppRuntime.getContext();
            if (context == null) {
                // Throws at once rather than caching a singleton without a context.
                throw new RuntimeException("Application context is null");
            }
            instance = new UpgradeNotifications(context);
        }
        return instance;
    }

    public Notification createProgressNotification(int progress) {
        // Each call replaces the previous view, so the button text resets to the pause label.
        remoteViews = new RemoteViews(context.getPackageName(),R.layout.jjdxm_download_notification);

        remoteViews.setTextViewText(R.id.jjdxm_update_title
                , context.getString(R.string.jjdxm_update_notification_title));

        remoteViews.setTextViewText(R.id.jjdxm_update_rich_notification_continue
                , context.getString(R.string.jjdxm_update_action_pause));

        remoteViews.setProgressBar(R.id.jjdxm_update_progress_bar, 100, progress, false);

        // Progress is a percent of a maximum of 100: 42 shows 42% and fills the bar to 42.
        remoteViews.setTextViewText(R.id.jjdxm_update_progress_text, String.valueOf(progress) + "%");


        Intent pauseIntent = new Intent(context, EldarenService.class);
        pauseIntent.setAction("com.eldaren.email.upgrade.ACTION_DOWNLOAD");
        pauseIntent.putExtra("action", 1);
        // Request codes 1 and 2 keep the pause and cancel PendingIntents apart, since intents that
        // differ only in extras would otherwise match and share one PendingIntent.
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 1, pauseIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.jjdxm_update_rich_notification_continue, pausePendingIntent);

        Intent cancelIntent = new Intent(context, EldarenService.class);
        cancelIntent.setAction("com.eldaren.email.upgrade.ACTION_DOWNLOAD");
        cancelIntent.putExtra("action", 2);
        PendingIntent cancelPendingIntent = PendingIntent.getService(context, 2, cancelIntent, PendingIntent
                .FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.jjdxm_update_rich_notification_cancel, cancelPendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setOngoing(true).setContent(remoteViews)
                .setAutoCancel(true).setTicker(context.getString(R.string.jjdxm_update_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getApplicationInfo().name);
        return builder.build();
    }

    public Notification toggleResumeButton(int busy) {
        // 0 shows the pause label and 1 the start label; any other value rebuilds the notification
        // unchanged.
        if (busy == 0) {
            if (remoteViews != null) {
                remoteViews.setTextViewText(R.id.jjdxm_update_rich_notification_continue
                        , context.getString(R.string.jjdxm_update_action_pause));
                builder.setContent(remoteViews);
            }
        } else if(busy == 1) {
            if (remoteViews != null) {
                remoteViews.setTextViewText(R.id.jjdxm_update_rich_notification_continue
                        , context.getString(R.string.jjdxm_update_action_start));
                builder.setContent(remoteViews);
            }
        }
        return builder.build();
    }

    public Notification updateProgress(long progress) {
        remoteViews.setTextViewText(R.id.jjdxm_update_progress_text, progress + "%");
        remoteViews.setProgressBar(R.id.jjdxm_update_progress_bar, 100, (int)progress, false);

        builder.setContent(remoteViews);
        return builder.build();
    }

    public Notification createInstallNotification(File saveFile) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setContentTitle(context.getString(R.string.jjdxm_update_notification_title))
                .setContentText(context.getString(R.string.jjdxm_update_notification_installapk))
                .setTicker(context.getString(R.string.jjdxm_update_notification_finish))
                .setAutoCancel(true);

        Intent install = new Intent(Intent.ACTION_VIEW);
        // Lets the package installer read the file through the granted URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        // From Nougat on, a file URI passed outside the app is rejected, so the file is exposed
        // through a ShareFileProvider content URI instead.
        if(AppRuntime.isNougatOrLater()){
            uri = ShareFileProvider.getUriForFile(context, saveFile);
        }else{
            uri = Uri.fromFile(saveFile);
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        PendingIntent pending = PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pending);
        return builder.build();
    }

    public Notification createRetryNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setContentTitle(context.getString(R.string.jjdxm_update_notification_title))
                .setContentText(context.getString(R.string.jjdxm_update_downloading_interrupet_retry))
                .setTicker(context.getString(R.string.jjdxm_update_downloading_interrupet_retry))
                .setAutoCancel(true);
        Intent refreshIntent = new Intent(context, EldarenService.class);
        refreshIntent.setAction("com.eldaren.email.upgrade.ACTION_DOWNLOAD");
        // Action 0 without an update extra makes handleIntent resume the existing downloader.
        refreshIntent.putExtra("action", 0);

        PendingIntent pending = PendingIntent.getService(context, 0, refreshIntent, 0);
        builder.setContentIntent(pending);
        return builder.build();
    }
}
