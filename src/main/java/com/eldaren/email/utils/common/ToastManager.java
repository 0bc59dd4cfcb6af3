/*
 * Shows custom icon-and-text toasts from any thread through one shared instance. Static helpers
 * resolve string resources and format arguments, then enqueue a ToastInfo. When LogUtils.DEBUG is
 * off, entries go into a queue that a runnable drains on the main looper, one toast every 300 ms.
 * When it is on, each toast is posted straight to the main thread. The showing flag, guarded by
 * the instance lock, keeps a single drain chain posted at a time, and a throttle path reuses one
 * delegate runnable that shows a resource string when the throttler runs it.
 */
package com.eldaren.email.utils.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.worker.Throttler;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ToastManager {
    private static ToastManager instance;
    /**
     * Set by the enqueuing caller that posts a drain and cleared by showNextToast on an empty
     * queue, both under the manager's lock.
     */
    private boolean showing = false;
    private ConcurrentLinkedQueue<ToastInfo> pendingToasts = new ConcurrentLinkedQueue<ToastInfo>();
    /**
     * One shared runnable serves both the first drain post and each self-repost, so one chain at a
     * time consumes the queue.
     */
    Runnable nextToastTask = new Runnable() {
        @Override
        public void run() {
            showNextToast();
        }
    };
    private Throttler throttle = new Throttler("ToastThrottle", 2000, true);
    private static Handler mainHandler;
    /**
     * The same delegate is reused for every throttleToast call, and setResId overwrites its id, so
     * whatever runs sees the id set most recently.
     */
    private ToastThrottleDelegate throttleDelegate = new ToastThrottleDelegate(this);
    Context context;

    private ToastManager() {
        context = UIEnvironmentUtils.getContext();
    }

    public static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    /**
     * The handler is created lazily and bound to the main looper, so posted toasts are built and
     * shown on the UI thread whatever thread called the helpers.
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * An icon above 0 is set on the image, while 0 or the -1 passed by the text helpers hides the
     * image entirely. A maxLines above 0 caps the text, and the default 0 from the short ToastInfo
     * constructor leaves it uncapped.
     */
    final View createToastView(int resId, CharSequence text, int maxLines) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ei_text_toast, null);
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        if (resId > 0) {
            image.setImageResource(resId);
        } else {
            image.setVisibility(View.GONE);
        }
        textView.setText(text);
        if (maxLines > 0) {
            textView.setMaxLines(maxLines);
        }
        return layout;
    }

    /**
     * The offer and the flag check happen under the same lock that showNextToast holds, so a toast
     * added just as the drain finds the queue empty still triggers a fresh drain post instead of
     * being stranded.
     */
    private void enqueueToast(final int icon, final int duration, final CharSequence text) {
        final ToastInfo info = new ToastInfo(this, icon, duration, text);
        if (!LogUtils.DEBUG) {
            synchronized (this) {
                pendingToasts.offer(info);
                if (!showing) {
                    showing = true;
                    getMainHandler().post(nextToastTask);
                }
            }
        } else {
            // The debug path skips both the queue and the 300 ms gap, so each toast is made and
            // shown as soon as the main thread runs the post.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = info.makeToast();
                    toast.show();
                }
            });
        }
    }

    /**
     * This matches enqueueToast but carries a line cap into the ToastInfo.
     */
    private void enqueueToastWithLines(final int icon, final int duration, final CharSequence text, int maxLines) {
        final ToastInfo info = new ToastInfo(this, icon, duration, text, maxLines);
        if (!LogUtils.DEBUG) {
            synchronized (this) {
                pendingToasts.offer(info);
                if (!showing) {
                    showing = true;
                    getMainHandler().post(nextToastTask);
                }
            }
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = info.makeToast();
                    toast.show();
                }
            });
        }
    }

    /**
     * Runs on the main thread: it polls one entry, shows it and reposts itself 300 ms later. For
     * example, three queued toasts show at 0, 300 and 600 ms, and the fourth run finds the queue
     * empty and clears showing, so the next enqueue starts a new chain.
     */
    final synchronized void showNextToast() {
        ToastInfo info = pendingToasts.poll();
        if (info != null) {
            Toast toast = info.makeToast();
            toast.show();
            showing = true;
            // Keep draining the queue with a short gap between toasts
            getMainHandler().postDelayed(nextToastTask, 300);
        } else {
            showing = false;
        }
    }

    /**
     * The resource helpers all funnel into showResourceToast with icon -1, meaning no icon, and
     * LENGTH_SHORT unless the long variant is used.
     */
    public static void showToast(int text) {
        showIconToastResource(-1, text);
    }

    public static void showLongToast(int text) {
        showResourceToast(-1, Toast.LENGTH_LONG, text);
    }

    public static void showTextToast(CharSequence text) {
        showIconToast(-1, text);
    }

    public static void showTextToastWithLines(CharSequence text, int maxLines) {
        showIconToastWithLines(-1, text, maxLines);
    }

    public static void showIconToastResource(int icon, int text) {
        showResourceToast(icon, Toast.LENGTH_SHORT, text);
    }

    public static void showIconToast(int icon, CharSequence text) {
        getInstance().enqueueToast(icon, Toast.LENGTH_SHORT, text);
    }

    public static void showIconToastWithLines(int icon, CharSequence text, int maxLines) {
        getInstance().enqueueToastWithLines(icon, Toast.LENGTH_SHORT, text, maxLines);
    }

    public static void showResourceToast(int icon, int duration, int stringId, Object... args) {
        showFormattedToast(icon, duration, getInstance().context.getResources().getString(stringId), args);
    }

    /**
     * Formats only when arguments are given, so a message with a literal percent sign passes
     * through untouched when there are none, as with the empty varargs from showResourceToast.
     */
    public static void showFormattedToast(int icon, int duration, String format, Object... args) {
        String text = format;
        if (args != null && args.length > 0) {
            text = String.format(format, args);
        }
        getInstance().enqueueToast(icon, duration, text);
    }

    /**
     * Hands the shared delegate, with its id updated, to the throttler; the static lock serialises
     * concurrent callers around the setResId write.
     */
    public static synchronized void throttleToast(int stringId) {
        ToastManager manager = getInstance();
        manager.throttle.throttle(manager.throttleDelegate.setResId(stringId));
    }

    static class ToastInfo {
        final ToastManager manager;
        int icon;
        int duration;
        CharSequence text;
        int maxLines;

        ToastInfo(ToastManager manager, int icon, int duration, CharSequence text) {
            this.manager = manager;
            this.icon = icon;
            this.duration = duration;
            this.text = text;
        }

        ToastInfo(ToastManager manager, int icon, int duration, CharSequence text, int maxLines) {
            this.manager = manager;
            this.icon = icon;
            this.duration = duration;
            this.text = text;
            this.maxLines = maxLines;
        }

        /**
         * Builds a fresh Toast with the custom view on every call, and the manager's context
         * supplies both the Toast and the inflater.
         */
        Toast makeToast() {
            Toast toast = new Toast(manager.context);
            toast.setView(manager.createToastView(icon, text, maxLines));
            toast.setDuration(duration);
            return toast;
        }
    }

    static class ToastThrottleDelegate implements Runnable {
        final ToastManager manager;
        int resId;
        int icon;

        ToastThrottleDelegate(ToastManager manager) {
            this.manager = manager;
        }

        final ToastThrottleDelegate setResId(int resId) {
            this.resId = resId;
            return this;
        }

        /**
         * Uses the icon variant only when icon is non-zero, and otherwise shows the plain text
         * toast for resId.
         */
        @Override
        public void run() {
            if (icon != 0) {
                showIconToastResource(icon, resId);
            } else {
                showToast(resId);
            }
        }
    }
}
