package com.eldaren.email.ui.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Remembers the activity in front. The application registers it for the activity lifecycle; an
 * activity becomes the top one when it resumes and stops being it when it pauses.
 */
public class TopActivityHolder implements Application.ActivityLifecycleCallbacks {
    private static Activity topActivity;

    public static synchronized Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (TopActivityHolder.class) {
            topActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (TopActivityHolder.class) {
            if (topActivity == activity) {
                topActivity = null;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
