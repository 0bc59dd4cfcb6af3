package com.eldaren.email.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import cn.eldaren.himail.R;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.home.HomeActivity;

/**
 * The home-screen mail list. SelectAccountActivity configures a placed widget; its rows come from
 * MailListWidgetService. HomeActivity broadcasts WIDGET_UPDATE_FROM_HOME when the mail changes, and
 * SetupActivity broadcasts WIDGET_SETUP_FROM_BUTTON when an account was added from the widget.
 */
public class MailListWidget extends AppWidgetProvider {
    private static final String ACTION_UPDATE_FROM_HOME = "com.eldaren.action.WIDGET_UPDATE_FROM_HOME";
    private static final String ACTION_SETUP_FROM_BUTTON = "com.eldaren.action.WIDGET_SETUP_FROM_BUTTON";
    private static final String ACTION_ITEM_CLICK = "com.eldaren.action.WIDGET_UMENG_STAT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_UPDATE_FROM_HOME.equals(action)) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null) {
                ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MailListWidget.class));
            }
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else if (ACTION_SETUP_FROM_BUTTON.equals(action)) {
            int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            long accountId = intent.getLongExtra("extra_account", -1L);
            long mailboxId = intent.getLongExtra("extra_mailbox", -1L);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppSettings.getInstance().setAppWidgetAccountAndMailbox(appWidgetId, accountId, mailboxId);
                updateWidget(context, appWidgetId, accountId, mailboxId);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Each placed widget gets its list again from the account and mailbox saved for it, as after
     * the phone started again, when the host shows it from its initial layout.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId, Preferences.getInstance().getAppWidgetAccount(appWidgetId),
                    Preferences.getInstance().getAppWidgetMailbox(appWidgetId));
        }
    }

    /**
     * Rebuilds the widget for the account and mailbox and hands it to the host.
     */
    public static void updateWidget(Context context, int appWidgetId, long accountId, long mailboxId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mail_list);
        Intent intent = new Intent(context, MailListWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("extra_account", accountId);
        intent.putExtra("extra_mailbox", mailboxId);
        // The data makes each widget's adapter intent distinct, as in SelectAccountActivity.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.mail_list_view, intent);
        bindWidgetViews(context, views, appWidgetId, accountId, mailboxId);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(appWidgetId, views);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.mail_list_view);
    }

    /**
     * Sets the click targets: a row opens HomeActivity on its message (the row's fill-in intent
     * adds MESSAGE_ID), the compose button opens HomeActivity with ACTION_SEND for the account.
     */
    public static void bindWidgetViews(Context context, RemoteViews views, int appWidgetId, long accountId, long mailboxId) {
        Intent itemIntent = new Intent(context, HomeActivity.class);
        itemIntent.setAction(ACTION_ITEM_CLICK);
        itemIntent.putExtra("ARGUMENT_ACCOUNTID", accountId);
        itemIntent.putExtra("ARGUMENT_MAILBOX", mailboxId);
        itemIntent.setData(Uri.parse("widget://" + appWidgetId + "/item"));
        PendingIntent itemTemplate = PendingIntent.getActivity(context, appWidgetId, itemIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.mail_list_view, itemTemplate);

        Intent composeIntent = new Intent(context, HomeActivity.class);
        composeIntent.setAction(Intent.ACTION_SEND);
        composeIntent.putExtra("ARGUMENT_ACCOUNTID", accountId);
        composeIntent.setData(Uri.parse("widget://" + appWidgetId + "/compose"));
        PendingIntent compose = PendingIntent.getActivity(context, appWidgetId, composeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_compose, compose);
    }
}
