/*
 * Keeps one process-wide pair of overlay windows: a full-width job panel along the top and a small
 * alarm icon at the top right. The show method builds and adds both to the window manager, and
 * hide removes both and drops them. Both methods are synchronized and test floatView, so repeated
 * calls to either one do nothing. The icon's click listener reads imageView and floatView
 * directly, so these fields are package-visible.
 */
package com.eldaren.email.ui.watcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eldaren.email.R;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

public class JobWatcher {
    private static JobWatcher instance;

    /**
     * Context and window manager are fetched once, when getInstance first creates the instance.
     */
    private Context context = UIEnvironmentUtils.getContext();
    private WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    JobWatcherFloatView floatView;
    ImageView imageView;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public synchronized static JobWatcher getInstance(){
        if (null == instance){
            instance = new JobWatcher();
        }
        return instance;
    }

    public synchronized void show() {
        if (floatView == null) {
            WindowManager.LayoutParams imageViewLayoutParams = new WindowManager.LayoutParams();
            // TYPE_SYSTEM_ALERT windows draw over other apps, which on Android needs the overlay
            // permission. FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
            imageViewLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            imageViewLayoutParams.format = PixelFormat.RGBA_8888;
            imageViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            imageViewLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Offsets the icon 140 pixels down from the top-right corner.
            imageViewLayoutParams.y = 140;
            imageViewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            imageViewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_alarm_white_24dp);
            // Starts activated to match the panel, which is visible when added.
            imageView.setActivated(true);
            imageView.setOnClickListener(new JobWatcher$1(this));

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatView = new JobWatcherFloatView(context);
            windowManager.addView(floatView, layoutParams);
            // The icon is added after the panel so that it sits over the full-width panel.
            windowManager.addView(imageView, imageViewLayoutParams);
        }
    }

    public synchronized void hide() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            windowManager.removeView(imageView);
            // Nulling both fields lets a later show rebuild the windows from scratch.
            floatView = null;
            imageView = null;
        }
    }
}
