/*
 * Sends page, event and error tracking to MobclickAgent and writes a matching tab-separated line
 * to Logger2 for each page and event call. initAnalytics configures the agent with the app's
 * channel name and is meant to run before the other calls. Event methods take extra attributes as
 * a flat varargs list of key, value pairs, and trackEvent appends the context's Breadcrumb trail
 * to the action it reports.
 */
package com.eldaren.email.ui;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.Arrays;
import java.util.HashMap;

public class AnalyticsTracker {
    public static void initAnalytics(Context context) {
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, "YOUR_ANALYTICS_APP_KEY", AppRuntime.getChannelName()));
        // With false the agent does not collect uncaught exceptions; errors reach it only through
        // trackError.
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
        Logger2.info("PAGE", buildPageLog(context, "onResume"));
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
        Logger2.info("PAGE", buildPageLog(context, "onPause"));
    }

    public static void onPageStart(Context context, String pageName) {
        MobclickAgent.onPageStart(pageName);
        Logger2.info("PAGE", buildPageEventLog(context, pageName, "onStart"));
    }

    public static void onPageStop(Context context, String pageName) {
        MobclickAgent.onPageEnd(pageName);
        Logger2.info("PAGE", buildPageEventLog(context, pageName, "onStop"));
    }

    public static void trackServerConfig(Context context, String action) {
        if (context instanceof SetupActivity) {
            trackEvent(context, "setup_server_config", action);
        } else if (context instanceof SettingsActivity) {
            trackEvent(context, "setting_server_config", action);
        }
    }

    public static void trackEvent(Context context, String eventId, String action) {
        String tracking = Breadcrumb.forContext(context);
        // Sends two attributes, the action alone and the action with the breadcrumb appended;
        // trackEventWithParams logs its own line, so each trackEvent call produces two EVENT log
        // lines.
        trackEventWithParams(context, eventId, "action", action, "tracking", action + tracking);
        Logger2.info("EVENT", buildEventLog(context, eventId, action + tracking));
    }

    /**
     * Params are read as key, value pairs and a trailing unpaired key is dropped, so ("a","1","b")
     * sends {a=1} while the log still prints all three. With null or no params no map is built and
     * the event goes out with the breadcrumb as label, or bare when that is empty. A single param
     * gives an empty map, which is still sent as attributes.
     */
    public static void trackEventWithParams(Context context, String eventId, String... params) {
        HashMap<String, String> map = null;
        if (params != null && params.length > 0) {
            map = new HashMap<String, String>(params.length / 2);
            for (int i = 0; i < params.length - 1; i += 2) {
                map.put(params[i], params[i + 1]);
            }
        }

        if (map == null) {
            String track = Breadcrumb.forContext(context);
            if (!TextUtils.isEmpty(track)) {
                MobclickAgent.onEvent(context, eventId, track);
            } else {
                MobclickAgent.onEvent(context, eventId);
            }
        } else {
            MobclickAgent.onEvent(context, eventId, map);
        }

        if (map == null) {
            Logger2.info("EVENT", buildEventLog(context, eventId, Breadcrumb.forContext(context)));
        } else {
            Logger2.info("EVENT", buildEventArrayLog(context, eventId, params));
        }
    }

    /**
     * Sends the duration under the key "__ct__" with the paired params, always as a map. Size
     * counts whole pairs, so with one param it is 0 and the shorter log format is used.
     */
    public static void trackTimedEvent(Context context, String eventId, long timeInMillis, String... params) {
        int size = 0;
        if (params != null) {
            size = params.length / 2;
        }

        HashMap<String, String> attr = new HashMap<String, String>(size + 1);
        attr.put("__ct__", String.valueOf(timeInMillis));
        if (params != null) {
            for (int i = 0; i < params.length - 1; i += 2) {
                attr.put(params[i], params[i + 1]);
            }
        }
        MobclickAgent.onEvent(context, eventId, attr);

        if (size == 0) {
            Logger2.info("EVENT", buildTimedLog(context, eventId, timeInMillis));
        } else {
            Logger2.info("EVENT", buildTimedArrayLog(context, eventId, timeInMillis, params));
        }
    }

    /**
     * A null context is logged as "unknown" instead of failing.
     */
    private static String getContextName(Context context) {
        return context == null ? "unknown" : context.getClass().getSimpleName();
    }

    /**
     * Each log line starts with the last email address used from AppSettings, then the context
     * class name, joined by tabs.
     */
    private static String buildPageLog(Context context, String action) {
        return String.format("%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), action);
    }

    private static String buildPageEventLog(Context context, String pageId, String action) {
        return String.format("%s\t%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), pageId, action);
    }

    private static String buildEventLog(Context context, String eventId, String action) {
        return String.format("%s\t%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), eventId, action);
    }

    private static String buildEventArrayLog(Context context, String eventId, String... params) {
        return String.format("%s\t%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), eventId, Arrays.toString(params));
    }

    private static String buildTimedLog(Context context, String eventId, long timeInMillis) {
        return String.format("%s\t%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), eventId, timeInMillis);
    }

    private static String buildTimedArrayLog(Context context, String eventId, long timeInMillis, String... params) {
        return String.format("%s\t%s\t%s\t%s\t%s", AppSettings.getInstance()
                .getLastEmailUsed(), getContextName(context), eventId, timeInMillis, Arrays.toString(params));
    }

    public static void trackError(Context ctx, Throwable tr) {
        MobclickAgent.reportError(ctx, tr);
    }
}
