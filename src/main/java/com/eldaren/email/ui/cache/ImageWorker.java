/*
 * Loads bitmaps into ImageViews off the UI thread, with an optional memory cache. loadImage checks
 * the cache and, on a miss, binds a BitmapWorkerTask to the view through an AsyncDrawable
 * placeholder that holds the task weakly. The view's current drawable is how later calls find,
 * reuse or cancel pending work. The task waits while work is paused, calls the subclass's
 * processBitmap, and caches the result. On completion it sets the image only if the view still
 * points back to that same task. The pauseWork flag and its lock are shared by setPauseWork and
 * every running task.
 */
package com.eldaren.email.ui.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.task.Task;

import java.lang.ref.WeakReference;

public abstract class ImageWorker {
    /**
     * When true, a result cross-fades in from a transparent layer over 200 ms instead of appearing
     * at once.
     */
    private boolean fadeIn = true;

    /**
     * When set, tasks skip processing, and finished tasks discard their result and report failure.
     */
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    protected Resources resources;

    /**
     * Null until initCache is called. Every cache access checks for null, so the worker also runs
     * without a cache.
     */
    private ImageCache imageCache;
    private ImageCache.ImageCacheParams cacheBuilder;
    /**
     * Shown by the placeholder while a task runs, and set as the view background behind a fade-in.
     */
    private Bitmap loadingBitmap;

    /**
     * The weak reference lets a task be collected while the view still shows this placeholder;
     * getWorkerTask then returns null and the view counts as having no pending work.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> workerReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            workerReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getWorkerTask() {
            return workerReference.get();
        }
    }

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * There are three outcomes. A cache hit sets the image and calls the callback at once. A view
     * with no task for equal data gets a new task. A pending task for equal data keeps running,
     * and the new callback is chained onto it. Null data reports failure immediately and leaves
     * the view unchanged.
     */
    public void loadImage(Object data, ImageView imageView, int reqWidth, int reqHeight, ImageCallback callback) {
        if (data == null) {
            if (callback != null) callback.onLoadFinished(false);
            return;
        }

        BitmapDrawable value = null;

        if (imageCache != null) {
            value = imageCache.getBitmap(buildCacheKey(data, reqWidth, reqHeight));
        }

        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value);
            if (callback != null) callback.onLoadFinished(true);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, reqWidth, reqHeight, callback);
            // Installing the placeholder before execution is what binds the task to the view;
            // getAttachedImageView and cancelPotentialWork both depend on it.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            TaskExecutor.executeWithPriority(task, Task.TaskPriority.UI);
        } else if (callback != null) {
            // The pending task already loads this data, so it also reports to this callback.
            final BitmapWorkerTask pending = getBitmapWorkerTask(imageView);
            if (pending != null) {
                final ImageCallback previous = pending.callback;
                final ImageCallback added = callback;
                // If callbacks A and then B join the same pending load, A runs first and then B,
                // both with the same result. Later callbacks nest further wrappers in arrival
                // order.
                pending.callback = previous == null ? added : new ImageCallback() {
                    @Override
                    public void onLoadFinished(boolean valid) {
                        previous.onLoadFinished(valid);
                        added.onLoadFinished(valid);
                    }
                };
            }
        }
    }

    /**
     * Example: data whose toString is "x" requested at 200x100 gives "200@100@x". The same data at
     * another size is cached separately, and data types need a toString that is stable for equal
     * values.
     */
    private String buildCacheKey(Object data, int reqWidth, int reqHeight) {
        StringBuilder builder = new StringBuilder();
        builder.append(reqWidth).append("@").append(reqHeight).append("@").append(data);
        return builder.toString();
    }

    /**
     * Must run before loads for cached behaviour. Loads started earlier ran uncached and stored
     * nothing.
     */
    public void initCache(android.support.v7.app.AppCompatActivity context, ImageCache.ImageCacheParams builder) {
        cacheBuilder = builder;
        imageCache = ImageCache.getInstance(context.getSupportFragmentManager(), cacheBuilder);
    }

    /**
     * Clears the memory cache set up by initCache; without one there is nothing to clear.
     */
    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * Only cancels the task; the placeholder stays on the view.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns false only when the view's task is loading data equal to the given data. Any other
     * task, including one with null data, is cancelled and true is returned.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        // Return true if could call load image -- false otherwise
        boolean result = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns null when the view is null, shows something other than an AsyncDrawable, or its weak
     * reference has been cleared.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                return asyncDrawable.getWorkerTask();
            }
        }

        return null;
    }

    protected abstract Bitmap processBitmap(Object data, int reqWidth, int reqHeight);

    private class BitmapWorkerTask extends BackgroundTask<Void, Void, BitmapDrawable> {
        private Object data;
        private final ImageView imageView;
        private int reqWidth;
        private int reqHeight;

        /**
         * Not final, because loadImage may replace it with a chained callback after the task has
         * started.
         */
        private ImageCallback callback;

        public BitmapWorkerTask(Object data, ImageView imageView, int reqWidth, int reqHeight, ImageCallback callback) {
            super(Task.TaskPriority.UI);
            this.data = data;
            this.imageView = imageView;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.callback = callback;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // The condition is checked again after each wake, because setPauseWork's notifyAll
                // or a cancellation can wake the task. Once cancelled, the task leaves the wait
                // even if work is still paused.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If this task has not been cancelled by another thread and the ImageView that was
            // originally bound to this task is still bound back to this task and our "exit early"
            // flag is not set then try and fetch the bitmap from the cache, otherwise call the
            // main process method (as implemented by a subclass)
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                if(imageCache!=null){
                    String cacheKey = buildCacheKey(data, reqWidth, reqHeight);
                    drawable = imageCache.getBitmap(cacheKey);
                    if (drawable != null) return drawable;
                }
                bitmap = processBitmap(data, reqWidth, reqHeight);
            }

            // If a bitmap was processed, wrap it and add it to the cache
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                if (imageCache != null) {
                    String cacheKey = buildCacheKey(data, reqWidth, reqHeight);
                    imageCache.putBitmap(cacheKey, drawable);
                }
            }
            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || exitTasksEarly) {
                // The result is dropped, but if the view is still bound to this task its callback
                // still runs with valid=false.
                drawable = null;
            }

            // If another load has since taken the view, neither the image nor this task's callback
            // is delivered.
            final ImageView imageView = getAttachedImageView();
            if (imageView != null) {
                boolean valid = drawable!=null;
                if(valid){
                    if (!Logger2.isRelease) Logger2.debug("ImageWorker", "onPostExecute - setting bitmap");
                    setImageWithFade(imageView, drawable);
                }

                if(callback!=null)
                    callback.onLoadFinished(valid);
            }
        }

        @Override
        protected void finishCancelled(BitmapDrawable drawable) {
            // notifyAll wakes every paused task so this cancelled one can leave its wait. The
            // others recheck pauseWork and wait again.
            super.finishCancelled(drawable);
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            return this == bitmapWorkerTask ? imageView : null;
        }
    }

    /**
     * With fade-in, the transition's first layer is transparent, so the loading bitmap set as the
     * background shows through until the image fades in.
     */
    private void setImageWithFade(ImageView imageView, Drawable drawable) {
        if (fadeIn) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(0),
                    drawable });

            imageView.setBackground(new BitmapDrawable(resources, loadingBitmap));
            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * 控制在异步任务进行过程中暂停
     */
    public void setPauseWork(boolean pauseWork) {
        // Resuming wakes every waiting task. Pausing affects only tasks that reach the wait
        // afterwards; tasks already past it keep processing.
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    public interface ImageCallback{
        /**
         * valid is true only when a drawable was set on the view.
         */
        public void onLoadFinished(boolean valid);
    }

    public interface ILoadCallback {
        void onLoadComplete(boolean success);
    }

    static class ClearCacheRunnable implements Runnable {
        ImageWorker worker;

        @Override
        public void run() {
            worker.clearCache();
        }
    }
}
