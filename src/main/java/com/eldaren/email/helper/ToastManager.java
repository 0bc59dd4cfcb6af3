/*
 * Shows custom toasts, each with an optional icon and line limit, one after another on the main
 * thread. The static show methods resolve and format strings, then put a ToastEntry on a
 * concurrent queue. The first entry posts a drain task to the main Handler. That task shows one
 * toast and reposts itself every 300 ms until the queue is empty. The isShowing flag, guarded by
 * the instance lock, keeps a single drain loop alive. When Logger2.immediateToasts is set, entries
 * skip the queue and each toast is posted to show at once. showThrottled sends requests through a
 * 2-second Throttler.
 */
package com.eldaren.email.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ToastManager {
   private static Handler mainHandler;
   private static ToastManager instance;
   /**
    * True from the moment a drain is posted until showNextToast finds the queue empty.
    */
   private boolean isShowing = false;
   private Context context;
   private ConcurrentLinkedQueue<ToastEntry> queue = new ConcurrentLinkedQueue<>();
   /**
    * One shared Runnable, so each step of the drain loop reposts the same object.
    */
   Runnable showNextTask = new Runnable() {
      public void run() {
         ToastManager.this.showNextToast();
      }
   };
   private com.eldaren.email.worker.Throttler throttler;
   /**
    * A single reusable task. Since showThrottled overwrites its resId, the task uses the resId
    * from the latest call when the Throttler runs it.
    */
   private ToastTask throttledTask;

   private ToastManager() {
      this.throttler = new com.eldaren.email.worker.Throttler("ToastThrottle", 2000L, true);
      this.throttledTask = new ToastTask();
      this.context = AppRuntime.getContext();
   }

   /**
    * Created on first use. The constructor reads AppRuntime.getContext(), so AppRuntime must be
    * ready before any toast is shown.
    */
   public static ToastManager getInstance() {
      if(instance == null) {
         instance = new ToastManager();
      }

      return instance;
   }

   private static Handler getMainHandler() {
      if(mainHandler == null) {
         mainHandler = new Handler(Looper.getMainLooper());
      }

      return mainHandler;
   }

   /**
    * A positive iconId sets the image. Otherwise, for example with -1, the icon is set to
    * View.GONE (8) so the text takes its space. A maxLines of 0 or less keeps the line limit from
    * the inflated layout.
    */
   private View createToastView(int iconId, CharSequence message, int maxLines) {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
      View toastView = inflater.inflate(R.layout.toast_with_icon, null);
      ImageView iconView = (ImageView)toastView.findViewById(R.id.toast_icon);
      TextView messageView = (TextView)toastView.findViewById(R.id.toast_message);
      if(iconId > 0) {
         iconView.setImageResource(iconId);
      } else {
         iconView.setVisibility(8);
      }

      messageView.setText(message);
      if(maxLines > 0) {
         messageView.setMaxLines(maxLines);
      }

      return toastView;
   }

   /**
    * The entry is queued before the check. A drain is posted only while no drain loop is pending
    * or running, and posting one marks it as showing.
    */
   private void enqueueToast(final int iconId, final int duration, final CharSequence message) {
      final ToastManager.ToastEntry entry = new ToastManager.ToastEntry(iconId, duration, message);
      if(!Logger2.immediateToasts) {
         // The offer and the flag check share the lock with showNextToast. This stops a drain that
         // has just polled an empty queue from clearing isShowing after this entry was added,
         // which would leave the entry stranded.
         synchronized(this) {
            this.queue.offer(entry);
            if(!this.isShowing) {
               this.isShowing = true;
               getMainHandler().post(this.showNextTask);
            }
         }
      } else {
         getMainHandler().post(new Runnable() {
            public void run() {
               entry.createToast().show();
            }
         });
      }

   }

   /**
    * Works like the three-argument overload but also passes maxLines into the entry.
    */
   private void enqueueToast(final int iconId, final int duration, final CharSequence message, int maxLines) {
      final ToastManager.ToastEntry entry = new ToastManager.ToastEntry(iconId, duration, message, maxLines);
      if(!Logger2.immediateToasts) {
         synchronized(this) {
            this.queue.offer(entry);
            if(!this.isShowing) {
               this.isShowing = true;
               getMainHandler().post(this.showNextTask);
            }
         }
      } else {
         getMainHandler().post(new Runnable() {
            public void run() {
               entry.createToast().show();
            }
         });
      }

   }

   /**
    * Runs on the main thread. Each call passes at most one toast to Toast.show and looks at the
    * queue again 300 ms later, so queued toasts go out 300 ms apart. Once poll returns null,
    * isShowing is cleared and the loop waits for enqueueToast to post again.
    */
   private synchronized void showNextToast() {
      ToastManager.ToastEntry entry = this.queue.poll();
      if(entry != null) {
         Toast toast = entry.createToast();
         toast.show();
         this.isShowing = true;
         getMainHandler().postDelayed(this.showNextTask, 300L);
      } else {
         this.isShowing = false;
      }

   }

   public static void show(int resId) {
      showWithIcon(-1, resId);
   }

   /**
    * Duration 1 is Toast.LENGTH_LONG. The resource and message shortcuts pass 0, which is
    * Toast.LENGTH_SHORT.
    */
   public static void showLong(int resId) {
      showFormatted(-1, 1, resId, new Object[0]);
   }

   public static void show(CharSequence message) {
      showWithIcon(-1, message);
   }

   public static void show(CharSequence message, int maxLines) {
      showWithIcon(-1, message, maxLines);
   }

   public static void showWithIcon(int iconId, int resId) {
      showFormatted(iconId, 0, resId, new Object[0]);
   }

   public static void showWithIcon(int iconId, CharSequence message) {
      getInstance().enqueueToast(iconId, 0, message);
   }

   public static void showWithIcon(int iconId, CharSequence message, int maxLines) {
      getInstance().enqueueToast(iconId, 0, message, maxLines);
   }

   public static void showFormatted(int iconId, int duration, int resId, Object... args) {
      // Reads the string resource through the singleton's context, then formats it with the String
      // overload.
      String message = getInstance().context.getResources().getString(resId);
      showFormatted(iconId, duration, message, args);
   }

   /**
    * Formatting runs only when there is at least one argument, so with no args a literal % is
    * shown as is. For example, "%d new" with args {3} becomes "3 new".
    */
   public static void showFormatted(int iconId, int duration, String message, Object... args) {
      if(args != null && args.length > 0) {
         message = String.format(message, args);
      }

      getInstance().enqueueToast(iconId, duration, message);
   }

   /**
    * Locking the class keeps two callers from interleaving the resId update and the handoff to the
    * Throttler.
    */
   public static synchronized void showThrottled(int resId) {
      ToastManager instance = getInstance();
      instance.throttler.throttle(instance.throttledTask.setResId(resId));
   }

   /**
    * Runs on whatever thread the Throttler uses and goes back through the normal show path, so
    * throttled toasts still pass through the queue.
    */
   private class ToastTask implements Runnable {
      int iconId;
      int resId;

      private ToastTask setResId(int newResId) {
         this.resId = newResId;
         return this;
      }

      public void run() {
         if(this.iconId != 0) {
            ToastManager.showWithIcon(this.iconId, this.resId);
         } else {
            ToastManager.show(this.resId);
         }

      }
   }

   /**
    * One pending toast. Its view is built only when createToast runs. With the three-argument
    * constructor, maxLines stays 0, which means no limit.
    */
   private class ToastEntry {
      int iconId;
      int duration;
      CharSequence text;
      int maxLines;

      ToastEntry(int iconId, int duration, CharSequence text) {
         this.iconId = iconId;
         this.duration = duration;
         this.text = text;
      }

      ToastEntry(int iconId, int duration, CharSequence text, int maxLines) {
         this.iconId = iconId;
         this.duration = duration;
         this.text = text;
         this.maxLines = maxLines;
      }

      /**
       * Builds a new Toast and view for each display.
       */
      Toast createToast() {
         Toast toast = new Toast(ToastManager.this.context);
         View toastView = ToastManager.this.createToastView(this.iconId, this.text, this.maxLines);
         toast.setView(toastView);
         toast.setDuration(this.duration);
         return toast;
      }
   }
}
