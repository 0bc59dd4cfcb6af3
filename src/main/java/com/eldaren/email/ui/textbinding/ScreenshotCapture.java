/*
 * Captures screen content to JPEG files, either from an activity's whole window or by scrolling a
 * RecyclerView and stitching the frames. The file is saved through a task run by TaskExecutor.
 * Each capture is registered in the shared static pendingTasks map under an int request id, which
 * goes back to the caller, who later passes it to takeScreenshot to wait for the file. A scrolling
 * capture runs as repeated captureStep posts on the view and ends in finishCapture, which restores
 * the view and reports the id, or -1 on failure. A finished file is deleted after
 * RELEASE_DELAY_MILLIS unless takeScreenshot collects it first.
 */
package com.eldaren.email.ui.textbinding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.accountsetup.AppRuntime;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import cn.eldaren.himail.R;

public class ScreenshotCapture {
    /**
     * 100 seconds after a task finishes, its entry is dropped and its file deleted, unless
     * takeScreenshot has cancelled that first.
     */
    private static final long RELEASE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(100);
    /**
     * Shared by every instance and by the timer threads; each access synchronizes on this map.
     */
    private static final SparseArray<ScreenshotTask> pendingTasks = new SparseArray<>();
    /**
     * Starts at 1 and only grows under the map lock, so the -1 failure value never collides with a
     * real id.
     */
    private static int nextRequestId = 1;

    /**
     * These fields hold the state of one scrolling capture; calling captureScrollable again on the
     * same instance overwrites them.
     */
    private RecyclerView recyclerView;
    private TransparentDialog dialog;
    private ArrayList<Bitmap> bitmaps;
    private int maxHeight;
    /**
     * Height of the fresh strip to keep from the next frame: the full view height for the first
     * frame, then the distance actually scrolled.
     */
    private int viewportHeight;
    private int capturedHeight;
    private CaptureCallback callback;

    /**
     * Snapshots the decor view immediately and returns a request id, or -1 when the activity, its
     * window or its decor view is missing.
     */
    public int captureWindow(final Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return -1;
        }

        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        // Copied so the bitmap handed to the background task does not depend on the view's cache
        // after caching is switched off on the next line.
        Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
        view.setDrawingCacheEnabled(false);
        return submitCapture(new Callable<File>() {
            @Override
            public File call() {
                return saveFile();
            }

            public File saveFile(){
                return saveBitmap(copy);
            }
        });
    }

    /**
     * The view's context is cast to FragmentActivity to show the dialog, so it must be one. Frames
     * are gathered asynchronously, and the callback later receives the id, or -1.
     */
    public void captureScrollable(RecyclerView recyclerView, CaptureCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;

        dialog = new TransparentDialog();
        dialog.showInActivity((FragmentActivity)recyclerView.getContext());

        // The stitched image is capped at five screen widths, e.g. 5400 px on a 1080 px wide
        // screen.
        maxHeight = AppRuntime.getScreenWidth() * 5;
        int scrollY = recyclerView.computeVerticalScrollOffset();
        // Moves the start so the capped region is centred on the current view. E.g. with maxHeight
        // 5400, height 1800, offset 3000 and range 10000: 3000 - 1800 = 1200, min(1200, 4600) =
        // 1200, so the list scrolls by -1800.
        int newScrollY = scrollY - (maxHeight - recyclerView.getHeight()) / 2;

        if (newScrollY > 0) {
            int scrollRange = recyclerView. computeVerticalScrollRange();
            newScrollY = Math.min(newScrollY, scrollRange - maxHeight);
        }

        // Clamps the start to the top. This also covers content shorter than maxHeight, where
        // range - maxHeight is negative.
        newScrollY = Math.max(newScrollY, 0);
        recyclerView.scrollBy(0, newScrollY - scrollY);

        // Hiding the scroll bar keeps it out of the frames; the drawing cache must be on for
        // captureStep's getDrawingCache.
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setDrawingCacheEnabled(true);

        bitmaps = new ArrayList<Bitmap>();
        // The first frame keeps the whole visible height.
        viewportHeight = recyclerView.getHeight();
        capturedHeight = 0;
        // The first frame is grabbed 100 ms after the repositioning scroll above.
        recyclerView.postDelayed(captureStep, 100);
    }

    /**
     * Blocks the calling thread for up to 20 seconds. The entry is removed first, so each id can
     * be collected once, and an unknown or already used id returns null. On timeout or failure the
     * error is logged, null is returned and the delayed deletion stays scheduled.
     */
    public static File takeScreenshot(int requestId) {
        ScreenshotTask task = null;
        synchronized (ScreenshotCapture.pendingTasks) {
            task = ScreenshotCapture.pendingTasks.get(requestId);
            if (task != null) {
                ScreenshotCapture.pendingTasks.remove(requestId);
            }
        }

        File file = null;
        try {
            file = task == null ? null : task.get(20, TimeUnit.SECONDS);
            if (task != null) {
                // Stops the timer that would delete the file, so the file is left to the caller.
                task.cancelRelease();
            }
        } catch (Throwable t) {
            Logger2.logError(Logger2.LogCategory.APP, t, t.getMessage());
        }

        return file;
    }

    /**
     * Undoes the view changes made for a scrolling capture and closes the dialog if it is still
     * showing.
     */
    private void releaseView() {
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setDrawingCacheEnabled(false);
        if (dialog != null && dialog.isShowingDialog()) {
            dialog.dismiss();
        }
    }

    private Runnable captureStep = new Runnable() {
        @Override
        public void run() {
           // If the list is no longer shown, the capture ends with the frames gathered so far.
           if (!recyclerView.isShown()) {
               finishCapture();
               return;
           }

            try {
                recyclerView.invalidate();
                recyclerView.buildDrawingCache();
                Bitmap bitmap = recyclerView.getDrawingCache();
                if (bitmap != null) {
                    // After a scroll, only the bottom viewportHeight rows are new, so that strip
                    // is cut from the frame. E.g. an 1800 px view that scrolled 700 px at the end
                    // of the list keeps rows 1100 to 1799.
                    if (bitmap.getHeight() > viewportHeight) {
                        int startY = bitmap.getHeight() - viewportHeight;
                        bitmap = Bitmap.createBitmap(bitmap, 0, startY, bitmap.getWidth(), viewportHeight);
                    } else {
                        // The full frame is copied because the cache bitmap is rebuilt for the
                        // next frame.
                        bitmap = bitmap.copy(bitmap.getConfig(), false);
                    }

                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                        capturedHeight += bitmap.getHeight();
                    }
                }

                // Scrolls at most one view height and never beyond maxHeight. With height 1800 and
                // maxHeight 5400 this gives 1800, then 1800, then 0 after the third frame, which
                // ends the capture.
                int newScroll = Math.min(recyclerView.getHeight(), maxHeight - capturedHeight);
                if (newScroll > 0) {
                    viewportHeight = 0;
                    // RecyclerView reports the distance actually scrolled to onScrolled during
                    // scrollBy, so it is known once scrollBy returns. With viewportHeight reset to
                    // 0 above, a result of 0 means the end of the list was already reached.
                    RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            viewportHeight = dy;
                        }
                    };
                    recyclerView.addOnScrollListener(listener);
                    recyclerView.scrollBy(0, newScroll);
                    recyclerView.removeOnScrollListener(listener);

                    if (viewportHeight > 0) {
                        recyclerView.postDelayed(ScreenshotCapture.this.captureStep, 100);
                    } else {
                        finishCapture();
                    }
                } else {
                    finishCapture();
                }
            } catch (Throwable t) {
                Logger2.logError(Logger2.LogCategory.APP, t, t.getMessage());
                releaseView();
                if (callback != null) {
                    callback.onCaptured(-1);
                }
            }
        }
    };

    /**
     * Writes a JPEG at quality 80 into the temp attachment directory under a timestamped name,
     * then recycles the bitmap, so the caller must not use it afterwards. Returns null for a null
     * bitmap or on any failure; the stream is closed either way.
     */
    private File saveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            FileOutputStream fOut = null;
            try {
                File file = new File(AttachmentUtils.getTempAttachmentDir(), "screenshot_" + System.currentTimeMillis() + ".jpeg");
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                bitmap.recycle();
                return file;
            } catch (Throwable t) {
                Logger2.logError(Logger2.LogCategory.APP, t, t.getMessage());
            } finally {
                IOUtils.closeQuietly(fOut);
            }
        }
        return null;
    }

    /**
     * Runs on the view's thread at the end of a scrolling capture. The callback gets the id right
     * away, before the stitched file exists, and takeScreenshot waits for it. Without a callback
     * nothing is composed or saved.
     */
    private void finishCapture() {
        releaseView();
        if (callback != null) {
            if (bitmaps.isEmpty()) {
                callback.onCaptured(-1);
            } else {
                int requestId = submitCapture(new Callable<File>() {
                    @Override
                    public File call(){
                        return compose();
                    }

                    public File compose() {
                        File file = null;
                        try {
                            // The canvas is as wide as the first frame and as tall as all frames
                            // together. Each frame is drawn at the current origin, which then
                            // moves down by its height, stacking the frames in capture order; each
                            // is recycled once drawn.
                            Bitmap all = Bitmap.createBitmap(bitmaps.get(0).getWidth(), capturedHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(all);
                            for (Bitmap bitmap : bitmaps) {
                                canvas.drawBitmap(bitmap, 0, 0, null);
                                canvas.translate(0, bitmap.getHeight());
                                bitmap.recycle();
                            }

                            file = saveBitmap(all);
                        } catch (Throwable t) {
                            Logger2.logError(Logger2.LogCategory.APP, t, t.getMessage());
                        }
                        return file;
                    }
                });
                callback.onCaptured(requestId);
            }
        }
    }

    public interface CaptureCallback {
        void onCaptured(int requestId);
    }

    private int submitCapture(Callable<File> callable) {
        ScreenshotTask future = new ScreenshotTask(callable);
        TaskExecutor.executeSerial(future, Task.TaskPriority.NORMAL);

        synchronized (ScreenshotCapture.pendingTasks) {
            // Ids are handed out under the map lock, so concurrent submissions get distinct ids.
            int newId = nextRequestId;
            ScreenshotCapture.pendingTasks.put(newId, future);
            nextRequestId++;
            return newId;
        }
    }

    /**
     * A non-cancelable dialog with a transparent, undimmed window and no content view, shown while
     * the list scrolls through its frames.
     */
    public static class TransparentDialog extends BaseDialog {
        public TransparentDialog() {
            setCancelable(false);
            setCancelOnTouchOutside(false);
        }

        @Override
        protected void layoutWindow(Window window) {
            applyWindowFlags(window);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setDimAmount(0f);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return null;
        }
    }

    /**
     * A FutureTask that, once finished, arms its own Timer to remove itself from pendingTasks and
     * delete its file after RELEASE_DELAY_MILLIS. cancelRelease and done share the task's lock, so
     * once cancelRelease has nulled the timer, done schedules nothing.
     */
    private class ScreenshotTask extends FutureTask<File> {
        /**
         * Each task creates its own timer thread, which cancel in cancelRelease ends.
         */
        private Timer releaseTimer = new Timer("Screenshot Release Timer");

        ScreenshotTask(Callable<File> callable) {
            super(callable);
        }

        synchronized void cancelRelease() {
            if (releaseTimer != null) {
                releaseTimer.cancel();
                releaseTimer = null;
            }
        }

        /**
         * done also runs for a cancelled or failed task; the timer's get then throws, is ignored,
         * and only the map entry is removed.
         */
        @Override
        protected synchronized void done() {
            if (releaseTimer != null) {
                releaseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (pendingTasks) {
                            int i = pendingTasks.indexOfValue(ScreenshotTask.this);
                            if (i != -1) {
                                pendingTasks.removeAt(i);
                            }
                        }

                        try {
                            File file = ScreenshotTask.this.get();
                            if (file != null) {
                                file.delete();
                            }
                        } catch (Throwable ignore) {

                        }
                        // Ends this timer's thread after its single cleanup run.
                        ScreenshotTask.this.cancelRelease();
                    }
                }, RELEASE_DELAY_MILLIS);
            }
        }
    }
}
