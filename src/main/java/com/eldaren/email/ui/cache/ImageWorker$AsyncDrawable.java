package com.eldaren.email.ui.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable showing the loading bitmap that also lets a view find its current task.
 */
class ImageWorker$AsyncDrawable extends BitmapDrawable {
    private final WeakReference<ImageWorker$BitmapWorkerTask> taskRef;

    public ImageWorker$AsyncDrawable(Resources res, Bitmap bitmap, ImageWorker$BitmapWorkerTask task) {
        super(res, bitmap);

        // Held weakly so the view's drawable does not keep the task alive.
        taskRef = new WeakReference<>(task);
    }

    public ImageWorker$BitmapWorkerTask getBitmapWorkerTask() {
        return taskRef.get();
    }
}
