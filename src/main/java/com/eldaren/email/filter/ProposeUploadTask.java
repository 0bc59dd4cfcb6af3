/*
 * Builds a text file holding the sender and subject of each given message and zips it. The archive
 * is uploaded with a localized description, and a toast reports the result. Temporary files live
 * in the cache directory and are removed after zipping or uploading.
 */
package com.eldaren.email.filter;

import android.content.Context;

import cn.eldaren.himail.R;

import com.eldaren.email.cloud.FilterJsonUploader;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.utils.email.ZipUtility;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mailutil.FormFile;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ProposeUploadTask extends BackgroundTask<Void, Void, Boolean> {
    protected Context context;
    private List<MessageItem> messages;
    private boolean showResult;
    /**
     * Static, so every instance shares it; each constructor overwrites it with the localized
     * string.
     */
    private static String description = "";

    public ProposeUploadTask(Context context, boolean showResult, List<MessageItem> messages) {
        this.context = context;
        this.messages = messages;
        this.showResult = showResult;
        description = context.getString(R.string.propose_upload_file_description);
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        return uploadArchive();
    }

    private File buildZipFile() {
        // Named after the current time in milliseconds; if the folder cannot be created,
        // buildZipFile returns null and the task reports false.
        File rootDir = new File(context.getCacheDir(), String.valueOf(System.currentTimeMillis()));
        if (!rootDir.isDirectory()) {
            if (!rootDir.mkdir())
                return null;
        }

        File file = new File(rootDir, "upload.txt");
        for (MessageItem message : messages) {
            // Each entry reopens the file in append mode; appendEntry's result is ignored, so a
            // failed write just leaves that message out.
            appendEntry(file, message.getFrom(), message.getSubject());
        }

        File zipFile = new File(context.getCacheDir(), System.currentTimeMillis() + ".zip");
        // The zip is treated as written whenever ZipUtility.zip returns non-null.
        boolean zipped = ZipUtility.zip(rootDir, zipFile) != null;
        // The text file is deleted before rootDir so the folder is empty when its own delete runs.
        file.delete();
        rootDir.delete();
        if (!zipped) {
            zipFile.delete();
            return null;
        }
        return zipFile;
    }

    private boolean appendEntry(File file, String address, String subject) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            // "[\\s*]" removes whitespace and literal asterisks, e.g. subject "Weekly * News"
            // becomes "WeeklyNews"; null becomes an empty line, so each message always takes two
            // lines.
            writer.write((address == null ? "" : address.replaceAll("[\\s*]", "")) + "\n" +
                    (subject == null ? "" : subject.replaceAll("[\\s*]", "")) + "\n");
            writer.flush();

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean uploadArchive() {
        File entry = buildZipFile();
        boolean result = false;
        if (entry != null) {
            try {
                result = FilterJsonUploader.submitFilterFile(FormFile.fromFile(entry), "", description);
            } catch (Exception e) {
                Logger2.debug("Upload", "upload error %s", e);
            }
            // The archive is deleted whether the upload returned or threw.
            entry.delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Toasts appear only when showResult is false.
        if (!showResult) {
            if (result) {
                ToastManager.show(context.getResources().getString(R.string.upload_succeed));
            } else {
                ToastManager.show(context.getResources().getString(R.string.upload_failed));
            }
        }
    }

}
