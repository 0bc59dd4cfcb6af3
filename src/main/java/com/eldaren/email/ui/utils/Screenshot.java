/*
 * Captures screen images into JPEG files in the app temp directory: either the whole activity
 * window at once, or a RecyclerView scrolled through in slices up to five screen heights that are
 * then stitched together. Encoding and stitching run as future tasks on a serial executor, and
 * each task is registered under an increasing integer id that callers pass to fetchFile to wait
 * for the file. A scrolling capture is driven by scrollTask, which reposts itself every 100 ms and
 * shares bitmaps, capturedHeight and sliceHeight across steps, while a mask dialog stays up until
 * restoreView runs. A finished task whose file is not fetched within timeoutMillis is dropped from
 * the registry and its file deleted.
 */
package com.eldaren.email.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.DialogBase.ParamsBuilder;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class Screenshot {
    /**
     * Grace period counted from task completion, after which an unfetched file is deleted.
     */
    static final long timeoutMillis = TimeUnit.SECONDS.toMillis(100);
    /**
     * Shared by all instances and guarded by synchronizing on itself; entries leave through
     * fetchFile or the release timer.
     */
    static final SparseArray<ScreenshotFutureTask> tasks = new SparseArray<>();
    /**
     * Starting at 1 keeps ids positive, so -1 can mean failure; it is read and incremented only
     * while holding the tasks lock.
     */
    private static int nextTaskId = 1;
    RecyclerView recyclerView;
    ArrayList<Bitmap> bitmaps;
    /**
     * Budget for the stitched height; capturedHeight sums the slices so far, and sliceHeight is
     * how many bottom rows the next snapshot contributes.
     */
    int maxHeight;
    int capturedHeight;
    int sliceHeight;
    IScreenshotCallback callback;
    private MaskDialog maskDialog;

    public static interface IScreenshotCallback {
        void onFinished(int taskId);
    }

    /**
     * Returns -1 when the window, decor view or drawing cache is unavailable, otherwise the id of
     * the encoding task.
     */
    public int captureWindow(final Activity activity) {
        int taskId = -1;
        if (null != activity && null != activity.getWindow() && null != activity.getWindow().getDecorView()) {
            View view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            if (null == bitmap) {
                view.setDrawingCacheEnabled(false);
                return taskId;
            }
            // Copied before the drawing cache is disabled; the background task encodes and
            // recycles this copy, not the cache bitmap.
            final Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), false);
            view.setDrawingCacheEnabled(false);
            taskId = submitTask(new Callable(){
                @Override
                public Object call() {
                    return saveToFile();
                }

                public File saveToFile() {
                    return saveBitmap(copyBitmap);
                }
            });
        }
        return taskId;
    }

    public void startCapture(final RecyclerView recyclerView, IScreenshotCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
        maskDialog = new MaskDialog(recyclerView.getContext());
        maskDialog.showDialog();
        maxHeight = UIEnvironmentUtils.getScreenHeight() * 5;

        int currentOffset = recyclerView.computeVerticalScrollOffset();
        // Positions the viewport so that the current position falls near the middle of a maxHeight
        // window. Example: maxHeight 10000, view height 1800, offset 9000 gives 9000 - 4100 =
        // 4900, and with a scroll range of 12000 this is capped at 2000.
        int moveUpLength = currentOffset - (maxHeight - recyclerView.getHeight()) / 2;
        if (moveUpLength > 0) {
            /* Ensure the last screen can at least show maxHeight content.*/
            moveUpLength = Math.min(moveUpLength, recyclerView.computeVerticalScrollRange() - maxHeight);
        }
        // scrollBy takes a delta, so subtracting the current offset lands on the target; in the
        // example it scrolls by -7000 to offset 2000, and a negative target lands at the top.
        recyclerView.scrollBy(0, Math.max(moveUpLength, 0) - currentOffset);

        recyclerView.setVerticalScrollBarEnabled(false); /*Disable scroll draws at the scroller in capture process.*/
        recyclerView.setDrawingCacheEnabled(true);
        bitmaps = new ArrayList<>();
        // The first snapshot keeps the full view height; later ones keep only the newly scrolled
        // rows.
        sliceHeight = recyclerView.getHeight();
        this.capturedHeight = 0;
        // The delay lets the scroll settle and redraw before the first snapshot.
        recyclerView.postDelayed(scrollTask, 100);
    }

    /**
     * Removes the id before waiting, so each id yields its file at most once. Returns null for an
     * unknown id, a failure, or no result within 20 seconds. Cancelling the timer keeps a fetched
     * file from being deleted.
     */
    public static File fetchFile(int taskId) {
        File file = null;
        ScreenshotFutureTask task = null;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task != null) {
               tasks.remove(taskId);
            }
        }

        if (task != null) {
            try {
                file = (File) task.get(20, TimeUnit.SECONDS);
                task.cancelTimer();
            } catch (final Throwable t) {
                LogUtils.logError(LogCategory.APP, t, t.getMessage());
            }
        }
        return file;
    }

    final void restoreView() {
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setDrawingCacheEnabled(false);
        if (maskDialog != null && maskDialog.isShowing()) {
            maskDialog.dismissDialog();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to a temp file named after the current time and
     * recycles it; returns null on error.
     */
    private File saveBitmap(final Bitmap bitmap) {
        File file = null;
        FileOutputStream fileOutputStream = null;
        if (bitmap != null) {
            try {
                file = new File(DirectoryUtils.getInstance().getTempDir(), "screenshot_" + System.currentTimeMillis() + ".jpeg");
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                bitmap.recycle();
            } catch (final Throwable t) {
                LogUtils.logError(LogCategory.APP, t, t.getMessage());
                file = null;
            } finally {
                IOUtils.closeQuietly(fileOutputStream);
            }
        }
        return file;
    }

    /**
     * The callback receives -1 when no slice was captured. Otherwise it gets the stitching task's
     * id right away, before stitching has finished.
     */
    final void finishCapture() {
        restoreView();
        if (callback != null) {
            if (bitmaps.isEmpty()) {
                callback.onFinished(-1);
            } else {
                callback.onFinished(submitTask(new Callable(){
                    @Override
                    public Object call() {
                        return stitchBitmaps();
                    }

                    public File stitchBitmaps() {
                        File file = null;
                        Bitmap resultBitmap = null;
                        try {
                            // The width comes from the first slice, and the height equals the sum
                            // of the slice heights, so the slices fill the result exactly.
                            resultBitmap = Bitmap.createBitmap(bitmaps.get(0).getWidth(), capturedHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(resultBitmap);
                            for (Bitmap bitmap : bitmaps) {
                                canvas.drawBitmap(bitmap, 0, 0, null);
                                // Moves the origin down past the slice just drawn so the next one
                                // lands directly below it.
                                canvas.translate(0, bitmap.getHeight());
                                bitmap.recycle();
                            }
                            file = saveBitmap(resultBitmap);
                        } catch (final Throwable t) {
                            LogUtils.logError(LogCategory.APP, t, t.getMessage());
                        }
                        return file;
                    }
                }));
            }
        }
    }

    /**
     * The task is queued before it is registered, and the id is taken and advanced under the lock.
     */
    private int submitTask(Callable<File> callable) {
        ScreenshotFutureTask futureTask = new ScreenshotFutureTask(callable);
        JadeExecutor.executeSerial(futureTask, Job.Priority.NORMAL);
        synchronized (tasks) {
            int id = nextTaskId;
            tasks.put(nextTaskId, futureTask);
            nextTaskId++;
            return id;
        }
    }

    class ScreenshotFutureTask extends FutureTask<File> {
        private Timer timer;

        ScreenshotFutureTask(Callable<File> callable) {
            super(callable);
            this.timer = new Timer("Screenshot Release Timer");
        }

        /**
         * Synchronized with done so that cancelling and scheduling cannot interleave; once the
         * timer is null, done schedules nothing.
         */
        synchronized void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        @Override
        protected synchronized void done() {
            if (timer != null){
                // Delete the file if nobody fetched it in time
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (tasks) {
                            // The task does not hold its own id, so it is found by value.
                            int index = tasks.indexOfValue(ScreenshotFutureTask.this);
                            if (index != -1) {
                                tasks.removeAt(index);
                            }
                        }
                        try {
                            File file = get();
                            if (file != null) {
                                file.delete();
                            }
                        } catch (Throwable t) {}
                        // Cancels the timer, which ends its thread now that the task has run.
                        cancelTimer();
                    }
                }, timeoutMillis);
            }
        }
    }

    Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // If the list is no longer shown, capture ends with whatever slices are already held.
            if (!recyclerView.isShown()) {
                finishCapture();
            } else {
                try {
                    recyclerView.invalidate();
                    recyclerView.buildDrawingCache();
                    Bitmap cacheBitmap = recyclerView.getDrawingCache();
                    if (cacheBitmap != null) {
                        Bitmap bitmap = null;
                        // The last scroll can be shorter than the view, and then only the bottom
                        // sliceHeight rows are new. Example: view 1800 with 600 rows left scrolls
                        // 600, keeping the bottom 600 rows.
                        if (cacheBitmap.getHeight() > sliceHeight) { // use height for last screen
                            bitmap = Bitmap.createBitmap(cacheBitmap, 0, cacheBitmap.getHeight() - sliceHeight, cacheBitmap.getWidth(), sliceHeight);
                        } else {
                            bitmap = cacheBitmap.copy(cacheBitmap.getConfig(), false);
                        }
                        if (bitmap != null) {
                            bitmaps.add(bitmap);
                            capturedHeight += bitmap.getHeight();
                        }
                    }

                    // Content still below the viewport.
                    int remainedHeight = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollOffset() - recyclerView.getHeight();
                    // Next step is the smallest of view height, remaining content and leftover
                    // budget. Example: maxHeight 10000, captured 9000, view 1800, 5000 remaining
                    // gives 1000; zero or less ends capture.
                    int offset = Math.min(Math.min(recyclerView.getHeight(), remainedHeight), maxHeight - capturedHeight);
                    if (offset > 0) {
                        sliceHeight = offset;
                        recyclerView.scrollBy(0, offset);
                        recyclerView.postDelayed(scrollTask, 100);
                    } else {
                        finishCapture();
                    }
                } catch (final Throwable t) {
                    LogUtils.logError(LogCategory.APP, t, t.getMessage());
                    restoreView();
                    if (callback != null) {
                        callback.onFinished(-1);
                    }
                }
            }
        }
    };

    /**
     * Non-cancelable dialog with no dimming and blank content, shown over the screen while the
     * list scrolls.
     */
    class MaskDialog extends DialogBase {

        public MaskDialog(Context context) {
            super(new ParamsBuilder(context).setCancelable(false).build());
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setDimAmount(0);
            }
            return dialog;
        }

        @Override
        protected View createContentView(Context context) {
            // An empty view filling the dialog leaves its content blank.
            View view = new View(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        protected void onContentViewCreated(Context context, View rootView) {
        }
    }
}
