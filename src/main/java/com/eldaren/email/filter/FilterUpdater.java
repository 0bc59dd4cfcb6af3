/*
 * Downloads a filter update package on a prioritized background task and writes its files into
 * app-private storage. fetchUpdate parses the response body with Gson into an UpdatePackage.
 * applyUpdatePackage writes each non-empty entry through the SecurityFacade output wrapper and
 * resets the two detectors whose files changed. The listener then hears success with the package
 * version, or failure. Resource listeners are notified only after a successful apply.
 */
package com.eldaren.email.filter;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.android.AndroidResources;
import com.eldaren.email.cloud.FilterJsonClient;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.task.Task;
import com.eldaren.email.contact.MailboxTypeDetector;
import com.eldaren.email.common.FailResponseParser;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

class FilterUpdater {
    private Context context;

    FilterUpdater(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two updates never write files at the same time. A null package or file
     * list returns false; an empty list returns true with nothing written.
     */
    private synchronized boolean applyUpdatePackage(UpdatePackage updatePackage) {
        boolean applied = false;
        if (updatePackage != null && updatePackage.updateFiles != null) {
            applied = true;
            OutputStream filterOutputStream = null;
            ByteArrayInputStream filterInputStream = null;
            for (UpdatePackage.UpdateFile updateFile : updatePackage.updateFiles) {
                // Entries with empty JSON are skipped, and the existing file for that name stays
                // untouched.
                if (TextUtils.isEmpty(updateFile.json)) {
                    continue;
                }

                try {
                    // The old file is deleted before reopening, so the new content replaces it
                    // entirely.
                    context.deleteFile(updateFile.fileName);
                    filterOutputStream = SecurityFacade.getInstance().wrapOutput(context.openFileOutput(updateFile.fileName, Context.MODE_PRIVATE));
                    filterInputStream = new ByteArrayInputStream(updateFile.json.getBytes("UTF-8"));
                    // If the wrapper returns null, nothing is copied, yet the entry still counts
                    // toward success.
                    if (filterOutputStream != null) {
                        IOUtils.copy(filterInputStream, filterOutputStream);
                        filterOutputStream.flush();
                    }

                    // Only these two file names trigger a reset of the matching class; other files
                    // are just written.
                    switch (updateFile.fileName) {
                        case "mailbox_type_detector.json":
                            MailboxTypeDetector.reset();
                            break;
                        case "fail_response.json":
                            FailResponseParser.reset();
                            break;
                        default:
                            // no-op
                    }
                } catch (IOException e) {
                    // An IOException aborts the whole update. Files written earlier stay replaced,
                    // later ones are not written, and false is returned after the finally block
                    // closes both streams.
                    e.printStackTrace();
                    return false;
                } finally {
                    IOUtils.closeQuietly(filterOutputStream);
                    IOUtils.closeQuietly(filterInputStream);
                }
            }
        }
        return applied;
    }

    void fetchUpdate(final int version, final UpdateListener listener) {
        TaskExecutor.executePrioritized(new Runnable() {
            @Override
            public void run() {
                FilterJsonClient.downloadFilter(version, new FilterJsonClient.Callback() {
                    @Override
                    public void onLoaded(String filterUpdateBody) {
                        // A null body parses to null and is reported as failure by
                        // applyUpdatePackage's null check.
                        UpdatePackage updatePackage = new Gson().fromJson(filterUpdateBody, UpdatePackage.class);
                        if (applyUpdatePackage(updatePackage)) {
                            AndroidResources.getInstance().notifyListeners();
                            listener.onSuccess(updatePackage.version);
                        } else {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onEmpty() {
                        // An empty download is reported as failure, the same as a failed apply.
                        listener.onFailure();
                    }
                });
            }
        }, Task.TaskPriority.NORMAL, true);
    }

    interface UpdateListener {
        void onSuccess(int version);
        void onFailure();
    }

    /**
     * For callers that ignore the outcome.
     */
    static class NoopUpdateListener implements UpdateListener {
        @Override
        public void onSuccess(int version) { }

        @Override
        public void onFailure() { }
    }

    /**
     * Mirrors the update JSON: a version and a list of FileName/Json entries.
     */
    private class UpdatePackage {
        @SerializedName("version") @Expose int version;
        @SerializedName("updateFileList") @Expose UpdateFile[] updateFiles;
        class UpdateFile {
            @SerializedName("FileName") @Expose String fileName;
            @SerializedName("Json") @Expose String json;
        }
    }
}
