package com.eldaren.email.ui.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

/**
 * Decodes one image off the UI thread and binds it only if the view is still bound to this task.
 */
class ImageWorker$BitmapWorkerTask extends JAsyncTask<Void, Void, BitmapDrawable> {
    final ImageWorker worker;

    Object data;
    private ImageWorker$ILoadCallback callback;
    private final ImageView imageView;
    private int width;
    private int height;

    public ImageWorker$BitmapWorkerTask(ImageWorker worker, Object data, ImageView imageView, int reqWidth, int reqHeight, ImageWorker$ILoadCallback loadCallback) {
        super(Job.Priority.UI);
        this.worker = worker;
        this.data = data;
        this.imageView = imageView;
        this.width = reqWidth;
        this.height = reqHeight;
        this.callback = loadCallback;
    }

    /**
         * Background processing.
         */
    @Override
    protected BitmapDrawable doInBackground(Void...params) {
        BitmapDrawable value = null;

        // Wait here if work is paused and the task is not cancelled
        synchronized (worker.pauseWorkLock) {
            // Cancellation ends the wait, so a cancelled task never blocks on a paused worker.
            while (worker.pauseWork && !isCancelled()) {
                try {
                    // An interrupt only leads to a recheck of the loop condition.
                    worker.pauseWorkLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        String key = worker.buildCacheKey(data, width, height);

        // If the image cache is available and this task has not been
        // cancelled by another
        // thread and the ImageView that was originally bound to this task
        // is still bound back
        // to this task and our "exit early" flag is not set then try and
        // fetch the bitmap from
        // the cache
        Bitmap bitmap = null;
        // Skips decoding when cancelled, rebound to other work or told to exit early; the cache is
        // checked first, since another task may have filled it.
        if (value == null && !isCancelled() && getImageView() != null && !worker.exitTasksEarly) {
            if (worker.imageCache != null) {
                value = worker.imageCache.getBitmap(key);
                if (value != null) {
                    return value;
                }
            }
            // If the bitmap was not found in the cache
            // then create it now
            bitmap = worker.processBitmap(data, width, height);
        }

        // If the bitmap was processed, add the new BitmapDrawable to the
        // cache for future use.
        if (bitmap != null) {
            // A decoded bitmap is cached even if the view was rebound during decoding.
            value = new BitmapDrawable(worker.resources, bitmap);

            if (worker.imageCache != null) {
                worker.imageCache.putBitmap(key, value);
            }
        }

        return value;
    }

    /**
         * Once the image is processed, associates it to the imageView
         */
    @Override
    protected void onPostExecute(BitmapDrawable value) {
        // if cancel was called on this task or the "exit early" flag is set
        // then we're done
        if (isCancelled() || worker.exitTasksEarly) {
            // A cancelled or early-exit task posts nothing, and its callback hears false.
            value = null;
        }

        final ImageView imageView = getImageView();
        // The callback fires only while the view is still bound to this task.
        if (imageView != null) {
            boolean hasBitmap = value != null;
            if (hasBitmap) {
                if (!LogUtils.debugDisabled) {
                    LogUtils.debug("ImageWorker", "onPostExecute - setting bitmap");
                }
                worker.setImageWithFade(imageView, value);
            }

            if (callback != null) {
                callback.onLoadComplete(hasBitmap);
            }
        }
    }

    @Override
    protected void onCancelled(BitmapDrawable bitmap) {
        super.onCancelled(bitmap);
        // Wakes paused tasks so each rechecks its own cancelled state.
        synchronized (worker.pauseWorkLock) {
            worker.pauseWorkLock.notifyAll();
        }
    }

    /**
         * Returns the ImageView if this task is still the one bound to it,
         * null otherwise
         */
    private ImageView getImageView() {
        ImageView test = imageView;
        // Identity check against the view's current task stops a rebound view from getting a stale
        // image.
        if (this == ImageWorker.getBitmapWorkerTask(test)) {
            return test;
        }

        return null;
    }
}
