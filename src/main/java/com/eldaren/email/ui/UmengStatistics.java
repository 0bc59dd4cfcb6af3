/*
 * Forwards page lifecycle calls, events and errors to the Umeng MobclickAgent. It mirrors each
 * page call and event to LogUtils.logTracking as a tab-separated line that starts with the last
 * used email address and the context's class name. initialize turns off the agent's own
 * uncaught-exception catching and sets normal scenario mode. trackEvent adds the TrackingHelper
 * context tag to a label. trackEventMap and trackTimedEvent take alternating key/value strings and
 * build the attribute map the agent receives.
 */
package com.eldaren.email.ui;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setup.SetupActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgent.EScenarioType;

import java.util.Arrays;
import java.util.HashMap;

public class UmengStatistics {

    public static void initialize(Context context){
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    /**
     * Pairs with onPagePause for the context-level session; the logged page name is the context's
     * simple class name.
     */
    public static void onPageResume(Context context) {
        MobclickAgent.onResume(context);
        LogUtils.logTracking("PAGE", formatPage(context, "onResume"));
    }

    public static void onPagePause(Context context) {
        MobclickAgent.onPause(context);
        LogUtils.logTracking("PAGE", formatPage(context, "onPause"));
    }

    /**
     * Starts a named page in the agent; onPageStop with the same pagename ends it.
     */
    public static void onPageStart(Context context, String pagename) {
        MobclickAgent.onPageStart(pagename);
        LogUtils.logTracking("PAGE", formatPageEvent(context, pagename, "onStart"));
    }

    public static void onPageStop(Context context, String pagename){
        MobclickAgent.onPageEnd(pagename);
        LogUtils.logTracking("PAGE", formatPageEvent(context, pagename, "onStop"));
    }

    public static void trackServerConfig(Context context,
            String protocol) {
        // Only setup and settings screens produce an event; any other context, including null,
        // sends nothing.
        if(context instanceof SetupActivity){
            trackEvent(context, "setup_server_config", protocol);
        }else if(context instanceof SettingsActivity){
            trackEvent(context, "setting_server_config", protocol);
        }
    }

    public static void trackEvent(Context context, String id, String label) {
        String tag = TrackingHelper.getContextTag(context);
        // Sends both the raw label and the tagged label. For example, label "imap" from the
        // Application context gives action=imap and tracking=imap--{A}.
        trackEventMap(context, id, new String[] {"action", label, "tracking", label + tag});
        LogUtils.logTracking("EVENT", formatEvent(context, id, label + tag));
    }

    /**
     * @param strings key和value交替的String数组
     */
    public static void trackEventMap(Context context, String id, String...strings){
        HashMap<String, String> map = null;
        // A null or empty array sends the event without a map, with the context tag as the label
        // when that tag is not empty.
        boolean hasMap = strings != null && strings.length > 0;
        if(hasMap){
            map = new HashMap<>(strings.length / 2);
            // Pairs are read two at a time, so a trailing key without a value is dropped:
            // ["a","1","b"] maps only a=1. A repeated key keeps its last value.
            for(int i = 0; i < strings.length - 1; i += 2){
                map.put(strings[i], strings[i + 1]);
            }
        }

        if(map == null) {
            String tag = TrackingHelper.getContextTag(context);
            if(!TextUtils.isEmpty(tag)) {
                MobclickAgent.onEvent(context, id, tag);
            }else {
                MobclickAgent.onEvent(context, id);
            }
        }else{
            MobclickAgent.onEvent(context, id, map);
        }

        if(map == null) {
            LogUtils.logTracking("EVENT", formatEvent(context, id, TrackingHelper.getContextTag(context)));
        }else{
            LogUtils.logTracking("EVENT", formatEventArray(context, id, strings));
        }
    }

    /**
     * 带有时长的事件统计
     * @param strings key和value交替的String数组，可以为null
     */
    public static void trackTimedEvent(Context context, String id, long value, String...strings){
        // size counts complete pairs and also picks the log format, so a single unpaired string
        // logs as if no attributes were given.
        int size = strings==null?0:strings.length/2;
        HashMap<String, String> map = new HashMap<>(size + 1);
        // The duration goes under __ct__ before the caller's pairs are added, so a caller pair
        // with that key would overwrite it.
        map.put("__ct__", String.valueOf(value));
        if(strings!=null) {
            for (int i = 0; i < strings.length - 1; i += 2) {
                map.put(strings[i], strings[i + 1]);
            }
        }

        MobclickAgent.onEvent(context, id, map);

        if(size==0) {
            LogUtils.logTracking("EVENT", formatTimedEvent(context, id, value));
        }else{
            LogUtils.logTracking("EVENT", formatTimedEventArray(context, id, value, strings));
        }
    }

    /**
     * Fields are ordered email, context class, then event; the email comes from the Preferences
     * singleton.
     */
    private static String formatPage(Context context, String event){
        return String.format("%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), event);
    }

    private static String formatPageEvent(Context context, String pagename, String event){
        return String.format("%s\t%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), pagename, event);
    }

    private static String formatEvent(Context context, String id, String event){
        return String.format("%s\t%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), id, event);
    }

    private static String formatEventArray(Context context, String id, String...strings){
        return String.format("%s\t%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), id, Arrays.toString(strings));
    }

    private static String formatTimedEvent(Context context, String id, long value){
        return String.format("%s\t%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), id, value);
    }

    private static String formatTimedEventArray(Context context, String id, long value, String...strings){
        return String.format("%s\t%s\t%s\t%s\t%s", Preferences.getInstance().getLastEmailUsed(), getContextName(context), id, value, Arrays.toString(strings));
    }

    private static String getContextName(Context context){
        return context==null?"unknown": context.getClass().getSimpleName();
    }

    public static void reportError(Context context, Throwable e) {
        MobclickAgent.reportError(context, e);
    }

}
