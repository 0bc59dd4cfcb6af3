/*
 * Prepares an email attachment as a file in a per-attachment folder under the external cache, then
 * hands an intent to view or send it to an IntentCallback. viewAttachment and shareAttachment both
 * go through openAttachment, which resolves the target file under the .dec cache directory in a
 * folder named by the attachment id. If that file is missing or the id is not positive,
 * CopyAttachmentTask writes it in the background behind a progress dialog before launchIntent
 * runs. Otherwise the file's modification time is refreshed and the intent is built at once.
 * cleanCache later deletes cached files not touched for over seven days, so refreshing a reused
 * file keeps it.
 */
package com.eldaren.email.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime2.MimeTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ShareAttachmentHelper {
    /**
     * Age past which cleanCache removes a cached file, measured from its last-modified time: seven
     * days, or 604800000 ms.
     */
    private static final long CACHE_MAX_AGE = TimeUnit.DAYS.toMillis(7);

    /**
     * Builds an ACTION_VIEW intent for the attachment and passes it to the callback; starting an
     * activity is left to the callback.
     */
    public static void viewAttachment(Context context, EmailSummary attachment, IntentCallback callback) {
        openAttachment(context, attachment, Intent.ACTION_VIEW, callback);
    }

    /**
     * Shares the attachment through a system chooser; the context must be a FragmentActivity
     * whenever a copy is needed, because openAttachment casts it to show its progress dialog.
     */
    public static void shareAttachment(final Context context, final EmailSummary attachment) {
        ShareAttachmentHelper.IntentCallback intentCallback = new ShareAttachmentHelper.IntentCallback() {
            @Override
            public void onIntentReady(Intent intent) {
                // A toast is shown instead of starting a chooser that would have no targets.
                if(!ViewUtils.hasActivityFor(intent)) {
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, context.getString(R.string.attachment_cannot_send_no_intent), 3);
                } else {
                    Intent chooser = Intent.createChooser(intent, context.getString(R.string.attachment_send_intent_title));
                    context.startActivity(chooser);
                }
            }

            @Override
            public void onError() {
                // Reached when no cache file could be resolved or the copy task failed.
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.attachment_cannot_send_storage_error);
            }
        };
        openAttachment(context, attachment, Intent.ACTION_SEND, intentCallback);
    }

    /**
     * Decides between reusing a cached copy and copying the attachment anew; for each request the
     * callback gets either onIntentReady or onError, never both.
     */
    private static void openAttachment(final Context context, final EmailSummary attachment, final String action, final IntentCallback callback) {
        // Null when the file name is empty, the external cache is unavailable, or the per-id
        // folder cannot be made; each of these ends in onError.
        final File file = getAttachmentFile(context, attachment.getId().longValue(), attachment.getFileName());
        if(file == null) {
            callback.onError();
        } else {
            boolean fileExists = file.exists();
            // A non-positive id forces a fresh copy even when a file with that name is already
            // present; for example, id 0 with an existing 0/report.pdf is still overwritten.
            boolean hasId = attachment.getId().longValue() > 0L;
            if(!fileExists || !hasId) {
                final ProgressDialog dialog = new ProgressDialog();
                // The cast requires an activity context. setCircular(false) gives a determinate
                // bar that onProgressUpdate fills.
                dialog.setCircular(false).setTitleRes(R.string.attachment_prepare_file).showInActivity((FragmentActivity) context);
                CopyAttachmentTask task = new CopyAttachmentTask(context, attachment, file) {
                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        // values[0] is the percent computed in doInBackground, published in steps
                        // of at least two points.
                        dialog.setProgress(values[0].intValue());
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        dialog.dismiss();
                        // A null result counts as failure, just as false does.
                        if(result != null && result.booleanValue()) {
                            launchIntent(context, attachment, file, action, callback);
                        } else {
                            callback.onError();
                        }

                    }
                };
                // Marked EMERGENCY for the task executor because the user is waiting behind the
                // dialog.
                task.setPriority(TaskPriority.EMERGENCY);
                task.execute();
            } else {
                // Refreshing the modification time restarts the seven-day clock that cleanCache
                // checks; a failure is only logged and the intent is still launched.
                boolean success = file.setLastModified(System.currentTimeMillis());
                if(!success) {
                    Logger2.warn("ShareAttachmentHelper", "setLastModified failed, %s", file);
                }

                launchIntent(context, attachment, file, action, callback);
            }
        }
    }

    /**
     * Builds an intent for a given attachment and hands it to the {@link IntentCallback}.
     */
    private static void launchIntent(Context context, EmailSummary attachment, File file, String action, IntentCallback callback) {
        // Build an intent to open or send the attachment
        Uri uri;
        if(AppRuntime.isNougatOrLater()) {
            uri = ShareFileProvider.getUriForFile(context, file);
        } else {
            uri = Uri.fromFile(file);
        }
        // Resolved from both the file name and the attachment's stored MIME type.
        String contentType = MimeTypes.resolveMimeType(attachment.getFileName(), attachment.getMimeType());

        Intent intent = new Intent(action);
        // VIEW carries the URI as data and SEND carries it as EXTRA_STREAM; any other action gets
        // neither, only the flags and the breadcrumb extra.
        if(Intent.ACTION_VIEW.equals(action)) {
            intent.setDataAndType(uri, contentType);
        } else if(Intent.ACTION_SEND.equals(action)) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(contentType);
        }

        // The read grant lets the receiving app open the provider URI; NEW_DOCUMENT opens the
        // target as its own recents entry.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        callback.onIntentReady(intent);
    }


    /**
     * Returns the .dec folder under the external cache, creating it if needed; a plain file
     * holding that name is deleted first. Returns null when there is no external cache, the file
     * cannot be deleted, or mkdirs fails.
     */
    private static File getDecryptDir(Context context) {
        File dir = AppRuntime.getExternalCacheDir(context);
        if(dir != null) {
            dir = new File(dir, ".dec");
            // Passes when the path is absent, is already a directory, or was a file that delete()
            // removed; only a file that cannot be deleted reaches the else branch.
            if(!dir.exists() || dir.isDirectory() || dir.delete()) {
                if(!dir.exists() && !dir.mkdirs()) {
                    Logger2.warn("ShareAttachmentHelper", "can not create dir, %s", dir.getName());
                    return null;
                } else {
                    return dir;
                }
            } else {
                Logger2.warn("ShareAttachmentHelper", "Delete dir failed, %s", dir.getName());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Get path of temp file in cache dir for a given attachment name and id.
     */
    private static File getAttachmentFile(Context context, long attachmentId, String attachmentName) {
        if(!TextUtils.isEmpty(attachmentName)) {
            File dir = getDecryptDir(context);
            if(dir != null) {
                // Each attachment gets its own subfolder named by its id: id 42 with name
                // report.pdf gives .dec/42/report.pdf after trimming. Same-named attachments with
                // different ids therefore do not collide.
                dir = new File(dir, "" + attachmentId);
                // Same check as in getDecryptDir: a stray file with the id's name is removed
                // before the folder is made.
                if(!dir.exists() || dir.isDirectory() || dir.delete()) {
                    if(!dir.exists() && !dir.mkdirs()) {
                        Logger2.warn("ShareAttachmentHelper", "can not create dir, %s", dir);
                        return null;
                    } else {
                        String trimName = AttachmentFiles.trimFileName(attachmentName);
                        return new File(dir, trimName);
                    }
                } else {
                    Logger2.warn("ShareAttachmentHelper", "Delete dir failed, %s", dir);
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Walks each id folder under .dec on a serial background task, deleting old files and then the
     * folder once it is empty. The top-level listing is taken on the calling thread, and entries
     * directly in .dec that are not folders are skipped.
     */
    public static void cleanCache(Context context) {
        File cacheHome = getDecryptDir(context);
        if(cacheHome != null) {
            final File[] dirs = cacheHome.listFiles();
            if(dirs != null) {
                TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        File[] dirList = dirs;
                        int dirCount = dirList.length;

                        for(int dirIndex = 0; dirIndex < dirCount; ++dirIndex) {
                            File dir = dirList[dirIndex];
                            if(dir.isDirectory()) {
                                File[] files = dir.listFiles();
                                if(files != null) {
                                    File[] fileList = files;
                                    int fileCount = files.length;

                                    for(int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                                        File file = fileList[fileIndex];
                                        // Example: with now at day 10 and a file touched on day 2,
                                        // the eight-day gap exceeds seven days, so the file is
                                        // removed.
                                        if(now - file.lastModified() > ShareAttachmentHelper.CACHE_MAX_AGE) {
                                            removeFile(file);
                                        }
                                    }

                                    // Lists the folder again after the deletions so it is removed
                                    // only when nothing is left; a null listing leaves it in
                                    // place.
                                    String[] fileNames = dir.list();
                                    if(fileNames != null && fileNames.length == 0) {
                                        removeFile(dir);
                                    }
                                }
                            }
                        }

                    }
                }, TaskPriority.NORMAL);
            }
        }

    }

    /**
     * Renames the file to its path plus the current millis before deleting it, so the original
     * name is freed at once; if the rename fails, nothing is deleted.
     */
    private static void removeFile(File file) {
        File deleted = new File(file.getAbsolutePath() + System.currentTimeMillis());
        if(file.renameTo(deleted)) {
            deleted.delete();
        }

    }

    /**
     * Async task for copying attachment file to different location.
     */
    private static class CopyAttachmentTask extends BackgroundTask<Void, Integer, Boolean> {
        /**
         * Used for the content resolver when the attachment has no in-memory bytes.
         */
        private Context context;
        private EmailSummary attachment;
        /**
         * Target chosen by getAttachmentFile; FileOutputStream overwrites it, and it is deleted if
         * the copy throws.
         */
        private File destFile;

        CopyAttachmentTask(Context context, EmailSummary attachment, File destFile) {
            this.context = context;
            this.attachment = attachment;
            this.destFile = destFile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The pooled buffer is handed back in the finally block on every exit path.
            byte[] buffer = SharedBufferPool.getDefaultBuffer();
            InputStream in = null;
            OutputStream out = null;

            try {
                // Non-empty content bytes take priority; a null or empty array falls through to
                // the provider URI.
                if(attachment.getContentBytes() != null && attachment.getContentBytes().length > 0) {
                    in = new ByteArrayInputStream(attachment.getContentBytes());
                } else {
                    Uri uri = AttachmentUris.getAttachmentUri(attachment);
                    if(uri == null) {
                        Logger2.warn("ShareAttachmentHelper", "get attachment uri failed.");
                        return Boolean.valueOf(false);
                    }

                    in = this.context.getContentResolver().openInputStream(uri);
                }

                if(in == null) {
                    Logger2.warn("ShareAttachmentHelper", "get attachment inputStream failed, in == null");
                    return Boolean.valueOf(false);
                }

                out = new FileOutputStream(this.destFile);
                // Progress is measured against the attachment's declared size. Example: with
                // totalSize 1000 and 15-byte reads, the first read gives 1 and is dropped; at 30
                // bytes the value is 3, which is published.
                long totalSize = this.attachment.getSize();
                long copiedSize = 0L;
                int progress = 0;

                int newProgress;
                // The loop update copies newProgress into progress. The else branch resets
                // newProgress, so progress only advances when a value was published, and every
                // published step is at least two points.
                for(int readCount = 0; (readCount = in.read(buffer)) != -1; progress = newProgress) {
                    out.write(buffer, 0, readCount);
                    copiedSize += (long) readCount;
                    newProgress = (int) ((float) copiedSize / (float) totalSize * 100.0F);
                    if(newProgress - progress >= 2) {
                        this.publishProgress(new Integer[]{Integer.valueOf(newProgress)});
                    } else {
                        newProgress = progress;
                    }
                }

                return Boolean.valueOf(true);
            } catch (IOException ex) {
                Logger2.error("ShareAttachmentHelper", ex, "copy attachment to file failed.");
                // Removes the partial file, so a later openAttachment does not find it by exists()
                // and reuse it.
                this.destFile.delete();
                return Boolean.valueOf(false);
            } finally {
                // Runs on every path, including the early false returns, whether or not the
                // streams were opened.
                org.apache.commons.io.IOUtils.closeQuietly(in);
                org.apache.commons.io.IOUtils.closeQuietly(out);
                SharedBufferPool.returnBuffer(buffer);
            }
        }
    }

    /**
     * Receives the outcome of openAttachment: exactly one of the two methods is called per
     * request.
     */
    public interface IntentCallback {
        void onIntentReady(Intent intent);

        void onError();
    }
}
