/*
 * Uploads the messages of a selection as a zip of EML files, tagged with the selection's account
 * name and the given account name. Messages whose full body is not loaded are requested first; the
 * background thread waits on a semaphore until the last load finishes and its callback has
 * uploaded. A toast reports the result.
 */
package com.eldaren.email.filter;

import android.content.Context;

import cn.eldaren.himail.R;

import com.eldaren.email.cloud.FilterJsonUploader;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mailutil.FormFile;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.textbinding.EntityUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadTask extends BackgroundTask<Void, Void, Boolean> {
    protected Context context;
    private String selectionTag;
    private String accountName;
    private List<MessageItem> messages;

    public UploadTask(Context context, String accountName, MessageDetails messageSummary) {
        this.context = context;
        this.accountName = accountName;
        messages = EntityUtils.getMessages(messageSummary);
        selectionTag = EntityUtils.getAccountName(messageSummary);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Atomic because the callback may set it from another thread while doInBackground waits.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            final Semaphore semaphore = new Semaphore(0);
            boolean loaded = prepareMessages(new Runnable() {
                @Override
                public void run() {
                    boolean ready = true;
                    for (MessageItem message : messages) {
                        // If any load finished without the message becoming loaded, nothing is
                        // uploaded and the result stays false.
                        ready &= message.isLoaded();
                    }
                    result.set(ready && uploadFile());
                    semaphore.release();
                }
            });
            // Wait until the pending messages finish loading and the callback has uploaded
            if (!loaded) {
                // If the callback already ran during prepareMessages, its permit is released and
                // acquire returns at once.
                semaphore.acquire();
            } else {
                result.set(uploadFile());
            }
        } catch (Exception e) {
            Logger2.debug("Upload", "upload error %s", e);
        }
        return result.get();
    }

    private boolean uploadFile() {
        // A null archive means nothing is uploaded and the result is false.
        File entry = CommonUtils.exportEmlZip(context, messages);
        boolean result = false;
        if (entry != null) {
            try {
                result = FilterJsonUploader.submitFilterFile(FormFile.fromFile(entry), selectionTag, accountName);
            } catch (Exception e) {
                Logger2.debug("Upload", "upload error %s", e);
            }
        }
        return result;
    }

    private boolean prepareMessages(final Runnable callback) {
        boolean allLoaded = true;
        // Starts at 1 as a guard held by the loop, so listeners cannot reach zero while others are
        // still being added. Example: two unloaded messages take it to 3; both loads finishing
        // takes it to 1, and the guard release at the end brings it to 0.
        final AtomicInteger pending = new AtomicInteger(1);
        for (final MessageItem message : messages) {
            if (!message.isLoaded()) {
                allLoaded = false;
                pending.incrementAndGet();
                // Registered before requestFullBody so a load that finishes immediately is not
                // missed.
                message.addTaskListener(new BaseTaskListener() {
                    @Override
                    public void onRetryChanged(boolean active) {
                    }

                    @Override
                    public void onAdded() {
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onFinished(Task.TaskResult result) {
                        // Each listener detaches itself. The callback runs once every requested
                        // load has finished, so whichever load finishes last triggers the
                        // upload.
                        message.removeTaskListener(this);
                        if (pending.decrementAndGet() == 0) {
                            callback.run();
                        }
                    }
                });
                message.requestFullBody(true);
            }
        }
        // The guard is released only when something was unloaded; with everything loaded the
        // callback never runs and the caller uploads directly.
        if (!allLoaded && pending.decrementAndGet() == 0) {
            callback.run();
        }
        return allLoaded;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            ToastManager.show(context.getResources().getString(R.string.upload_succeed));
        } else {
            ToastManager.show(context.getResources().getString(R.string.upload_failed));
        }
    }
}
