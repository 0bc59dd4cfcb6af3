/*
 * Static helpers for email attachments: saving them to shared storage, ordering attachment lists,
 * importing picked files and camera images into drafts, and managing a private temp directory.
 * Saving starts at a chosen path and goes through fetchAndSaveAttachments. That method waits for
 * any attachment not yet downloaded to finish, then hands it to saveAttachmentsToDirectory on the
 * serial executor. Each written file is then passed to the media scanner and the system
 * DownloadManager. sortAttachments and insertSorted share one comparator, so lists built by either
 * keep the same order. Static state includes the downloadManagerUsable flag and the public
 * IMAGE_MIME_TYPES set.
 */
package com.eldaren.email.attachment;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidStoragePaths;
import com.eldaren.email.provider.attachment.AttachmentInfo;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mailutil.Attachment;
import com.eldaren.email.mime2.MimeTypes;
import com.eldaren.email.widget.filechooser.FileChooserActivity;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class AttachmentUtils {
    /**
     * Filter lists of MIME patterns; the wildcard entries match any image or video subtype, and
     * ALL_MIME_TYPES matches every type.
     */
    public static final String[] ARCHIVE_AND_MEDIA_MIME_TYPES = new String[]{"application/zip", "application/rar", "image/*", "video/*"};
    public static final String[] ALL_MIME_TYPES = new String[]{"*/*"};

    public static final Set<String> IMAGE_MIME_TYPES;

    /**
     * Reads one column of the cursor's current row as a T.
     */
    public interface CursorGetter<T> {
        T read(Cursor cursor, int col);
    }

    static {
        IMAGE_MIME_TYPES = new HashSet<>();
        IMAGE_MIME_TYPES.add("image/ief");
        IMAGE_MIME_TYPES.add("image/pcx");
        IMAGE_MIME_TYPES.add("image/svg+xml");
        IMAGE_MIME_TYPES.add("image/tiff");
        IMAGE_MIME_TYPES.add("image/vnd.djvu");
        IMAGE_MIME_TYPES.add("image/vnd.wap.wbmp");
        IMAGE_MIME_TYPES.add("image/x-adobe-dng");
        IMAGE_MIME_TYPES.add("image/x-canon-cr2");
        IMAGE_MIME_TYPES.add("image/x-cmu-raster");
        IMAGE_MIME_TYPES.add("image/x-coreldraw");
        IMAGE_MIME_TYPES.add("image/x-coreldrawpattern");
        IMAGE_MIME_TYPES.add("image/x-coreldrawtemplate");
        IMAGE_MIME_TYPES.add("image/x-corelphotopaint");
        IMAGE_MIME_TYPES.add("image/x-fuji-raf");
        IMAGE_MIME_TYPES.add("image/x-jg");
        IMAGE_MIME_TYPES.add("image/x-jng");
        IMAGE_MIME_TYPES.add("image/x-nikon-nef");
        IMAGE_MIME_TYPES.add("image/x-nikon-nrw");
        IMAGE_MIME_TYPES.add("image/x-olympus-orf");
        IMAGE_MIME_TYPES.add("image/x-panasonic-rw2");
        IMAGE_MIME_TYPES.add("image/x-pentax-pef");
        IMAGE_MIME_TYPES.add("image/x-photoshop");
        IMAGE_MIME_TYPES.add("image/x-portable-anymap");
        IMAGE_MIME_TYPES.add("image/x-portable-bitmap");
        IMAGE_MIME_TYPES.add("image/x-portable-graymap");
        IMAGE_MIME_TYPES.add("image/x-portable-pixmap");
        IMAGE_MIME_TYPES.add("image/x-samsung-srw");
        IMAGE_MIME_TYPES.add("image/x-sony-arw");
        IMAGE_MIME_TYPES.add("image/x-rgb");
        IMAGE_MIME_TYPES.add("image/x-xbitmap");
        IMAGE_MIME_TYPES.add("image/x-xpixmap");
        IMAGE_MIME_TYPES.add("image/x-xwindowdump");
    }

    /**
     * Inserts "_" plus the index before the extension and renames the file on disk:
     * "/dir/report.pdf" with index 2 becomes "/dir/report_2.pdf". Returns null when the file is
     * null or missing, when no usable dot is found, or when the rename fails.
     */
    public static File renameWithIndex(File attachment, int index) {
        if (attachment != null && attachment.exists()) {
            String absFilePath = attachment.getAbsolutePath();
            // 46 is the char code of '.', so this finds the last dot in the whole path, which
            // marks the extension.
            int extensionIndex = absFilePath.lastIndexOf(46);

            // A dot at index 0 or 1 gives no rename, and so does a path with no dot at all (-1).
            if (extensionIndex > 1) {
                String newAbsFilePath = absFilePath.substring(0, extensionIndex) + "_"
                        + index + absFilePath.substring(extensionIndex);
                File newAttachment = new File(newAbsFilePath);

                // renameTo reports failure by returning false; the method then falls through to
                // null and the file keeps its old name.
                if (attachment.renameTo(newAttachment)) {
                    return newAttachment;
                }
            }
        }

        return null;
    }

    /**
     * Reads back the index that renameWithIndex adds. For "report_2.pdf" the prefix is "report_2",
     * the last underscore (code 95) is at 6, and "2" parses to 2. A name with no usable dot, no
     * underscore or no numeric suffix yields 0, so 0 also means there is no index.
     */
    public static int parseIndexFromName(String attachmentName) {
        if (!TextUtils.isEmpty(attachmentName)) {
            int extensionIndex = attachmentName.lastIndexOf(46);

            if (extensionIndex > 1) {
                String namePrefix = attachmentName.substring(0, extensionIndex);

                if (!TextUtils.isEmpty(namePrefix)) {
                    int indexStart = namePrefix.lastIndexOf(95);

                    // The underscore may not be the first or last character of the prefix:
                    // "a_.pdf" has it at index 1 of the two-character prefix and returns 0.
                    if (indexStart > 0 && indexStart < namePrefix.length() - 1) {
                        indexStart++;

                        String indexString = namePrefix.substring(indexStart);

                        try {
                            return Integer.parseInt(indexString);
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Decodes the image twice, first bounds only, then pixels with a whole-number sample ratio.
     * For 4000x3000 and a 1920 limit, both ratios round to 2 (3000/1920 = 1.56, 4000/1920 = 2.08),
     * giving about a 2000x1500 bitmap. Returns null when the stream cannot be opened, decoding
     * fails or memory runs out; these failures are only logged.
     */
    private static Bitmap decodeScaledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        Bitmap scaledBitmap = null;
        InputStream is = null;
        int sampleRatio = 1;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;

        try {
            // First pass only reads the image bounds to pick a sample size.
            is = context.getContentResolver().openInputStream(uri);
            if (is != null) {
                BitmapFactory.decodeStream(is, null, decodeOptions);
                is.close();
            }

            // Taking the smaller ratio keeps more detail, so the result can still exceed one
            // limit. A non-positive limit sets that axis's ratio to MAX_VALUE, so only the other
            // axis counts. A ratio rounded below 1 is raised to 1.
            if (decodeOptions.outHeight > maxHeight || decodeOptions.outWidth > maxWidth) {
                int heightRatio =
                        maxHeight > 0 ? Math.round((float) decodeOptions.outHeight
                                / (float) maxHeight) : Integer.MAX_VALUE;
                int widthRatio =
                        maxWidth > 0 ? Math.round((float) decodeOptions.outWidth
                                / (float) maxWidth) : Integer.MAX_VALUE;

                sampleRatio = Math.min(heightRatio, widthRatio);
                if (sampleRatio < 1) {
                    sampleRatio = 1;
                }
            }

            // A fresh Options object turns inJustDecodeBounds off. The stream is reopened because
            // the bounds pass already used up the first one.
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleRatio;
            is = context.getContentResolver().openInputStream(uri);
            if (is != null) {
                scaledBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                is.close();
            }
        } catch (IOException e) {
            Logger2.warn(Logger2.LogCategory.ATTACHMENT, "Attachment scale failed with exception " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Logger2.warn(Logger2.LogCategory.ATTACHMENT, "Scale image failed with exception" + e.getMessage());
        } finally {
            // Closes a stream left open when an exception interrupts either pass.
            IOUtils.closeQuietly(is);
        }

        return scaledBitmap;
    }

    /**
     * Opens the file chooser in save mode. The summaries are only wrapped and fetched inside the
     * callback, once the user has picked a path.
     */
    public static void saveAttachmentsWithChooser(final Context context, final Collection<? extends EmailSummary> summaries) {
        context.startActivity(FileChooserActivity.createSaveIntent(context, new FileChooserActivity.SaveAsCallback() {
            @Override
            public void onPathChosen(final String path) {
                List<Attachment> attachments = new ArrayList<>();
                for (EmailSummary summary : summaries) {
                    attachments.add(new Attachment(summary));
                }
                fetchAndSaveAttachments(context, attachments, path);
            }
        }));
    }

    /**
     * Inline and already downloaded attachments have their content and are saved together in one
     * batch. Every other attachment is downloaded first and then saved on its own once its download finishes.
     */
    private static void fetchAndSaveAttachments(final Context context, List<Attachment> attachments, final String subPath) {
        List<Attachment> directSaveAttachments = new ArrayList<>();

        for (Attachment attachment : attachments) {
            // Inline attachments go straight to the direct-save batch, with no check of their
            // download state.
            if (attachment.isInline()) {
                directSaveAttachments.add(attachment);
                continue;
            }

            final EmailSummary summary = attachment.getAttachment();
            // A non-inline item without a summary cannot be fetched, so it is skipped.
            if (summary == null) {
                continue;
            }
            // A file already downloaded gets no download-finished event: it is saved at once.
            if (summary.isDownloaded()) {
                directSaveAttachments.add(attachment);
                continue;
            }

            // The listener removes itself on the first finish event, so it runs once. It saves
            // only when the task succeeded and the file is now downloaded; a failed download is
            // dropped without a message.
            summary.addListener(new TaskListener.EmptyTaskListener() {
                @Override
                public void onFinished(Task task, Task.TaskResult result) {
                    summary.removeListener(this);
                    if (result.isSuccess() && summary.isDownloaded()) {
                        TaskExecutor.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                saveAttachmentsToDirectory(context, Collections.singletonList(new Attachment(summary)), subPath);
                            }
                        }, Task.TaskPriority.NORMAL);
                    }
                }
            });
            // Started after the listener is attached, so its finish event cannot be missed.
            summary.download(true);
        }

        // All items collected for direct saving are written together in one task on the serial
        // executor.
        if (!directSaveAttachments.isEmpty()) {
            TaskExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    saveAttachmentsToDirectory(context, directSaveAttachments, subPath);
                }
            }, Task.TaskPriority.NORMAL);
        }
    }

    /**
     * Writes each attachment into subPath, or into the public Downloads directory when subPath is
     * empty or does not exist. A failed write deletes the partial file, shows an error toast and
     * moves on to the next attachment. Returns false only when no directory is available; a failed
     * write for one attachment does not change the result.
     */
    private static boolean saveAttachmentsToDirectory(Context context, List<Attachment> attachments, String subPath) {
        boolean result = false;
        File parentDir = null;

        if(!TextUtils.isEmpty(subPath)) {
            parentDir = new File(subPath);
        }
        if(parentDir == null || !parentDir.exists()) {
            parentDir = AppRuntime.getExternalStoragePublicDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if(parentDir != null) {
            parentDir.mkdirs();
            for (Attachment attachment: attachments) {
                String attachmentName = attachment.getName();
                if(TextUtils.isEmpty(attachmentName)) {
                    // An attachment with no name is saved under its attachment id, for example
                    // "42".
                    attachmentName = "" + attachment.getAttachmentId();
                }
                File outputFile = AttachmentFiles.resolveUniqueFile(parentDir,
                        AttachmentFiles.trimFileName(attachmentName));
                if(writeAttachmentToFile(context, attachment, outputFile)) {
                    notifySavedAttachment(context, attachment, outputFile);
                } else {
                    outputFile.delete();
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_view_status_attachment_cannot_save);
                    Logger2.error(Logger2.LogCategory.ATTACHMENT, "save attachments to external failed, path: %s", parentDir);
                }
            }
            result = true;
        } else {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "save attachments to external failed, path: %s", subPath);
        }

        return result;
    }

    /**
     * Returns false when the attachment has no readable stream or when copyStream reports a
     * negative byte count. A null stream is turned into FileNotFoundException so that it shares
     * the same log entry and result.
     */
    private static boolean writeAttachmentToFile(Context context, Attachment attachment, File outputFile) {
        boolean result = true;
        InputStream is = null;
        try {
            is = attachment.openInputStream(context);
            if(is == null) {
                throw new FileNotFoundException();
            }
            long writtenBytes = AttachmentFiles.copyStream(is, outputFile);
            if(writtenBytes < 0) {
                result = false;
            }
        } catch (FileNotFoundException e) {
            Logger2.errorThrowable(Logger2.LogCategory.ATTACHMENT,
                    e, "IOException detected when saving attachment file. %s", e.getMessage());
            result =  false;
        } finally {
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    /**
     * The length is read from the written file on disk, not from the attachment. The toast shows
     * the absolute path.
     */
    private static void notifySavedAttachment(Context context, Attachment attachment, File outputFile) {
        String path = outputFile.getAbsolutePath();
        String displayname = attachment.getName();
        String mimeType = attachment.getMimeType();
        long length = outputFile.length();

        registerCompletedDownload(context, path, displayname, mimeType, length);

        ToastManager.show(context.getString(R.string.save_attachment_finish, path));
    }

    // Cleared once DownloadManager rejects a completed download, so it is not tried again.
    private static boolean downloadManagerUsable = true;

    /**
     * Makes the file visible to the media scanner and lists it in the system Downloads app. After
     * the first exception from addCompletedDownload the flag stays false for the rest of the
     * process, and both steps are skipped from then on, the media scan included.
     */
    public static void registerCompletedDownload(Context context, String path, String title, String mimeType, long length) {
        if (!downloadManagerUsable) {
            return;
        }

        MediaScannerConnection.scanFile(context, new String[]{ path }, null, null);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        try {
            // The title doubles as the description. The arguments tell DownloadManager not to mark
            // the file for media scanning and to show a completion notification.
            dm.addCompletedDownload(title, title, false, mimeType, path, length, true);
        } catch (Exception e) {
            downloadManagerUsable = false;
            Logger2.warnThrowable(Logger2.LogCategory.ATTACHMENT, e);
        }
    }

    /**
     * Orders attachments from different messages by message timestamp, newest first, and
     * attachments of the same message by ascending id. When either message is null it logs the
     * attachment names and treats the pair as equal.
     */
    private static Comparator<EmailSummary> attachmentComparator = new Comparator<EmailSummary>() {
        @Override
        public int compare(EmailSummary lhs, EmailSummary rhs) {
            if (lhs.getMessage() != null && rhs.getMessage() != null) {
                if (!lhs.getMessage().equals(rhs.getMessage())) {
                    long lhsTime = lhs.getMessage().getTimestamp();
                    long rhsTime = rhs.getMessage().getTimestamp();
                    if (lhsTime > rhsTime) {
                        return -1;
                    } else if (lhsTime < rhsTime) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (lhs.getId() <= rhs.getId()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } else {
                Logger2.logUnexpected(Logger2.LogCategory.ATTACHMENT,
                        "Attachment's message is null: " + (lhs.getMessage() == null ? lhs.getName() : "") + "," + (rhs.getMessage() == null ? rhs.getName() : ""));
            }
            return 0;
        }
    };

    /**
     * Sorts in place with the shared comparator, so the list must be modifiable.
     */
    public static void sortAttachments(List<? extends EmailSummary> attachments) {
        Collections.sort(attachments, attachmentComparator);
    }

    /**
     * Walks to the first element the new attachment sorts at or before, steps back and inserts
     * there, then returns the new element's index. Returns -1 when an equal id is met on the way.
     * Example: existing timestamps [30, 10] and a new one at 20 from another message give 1
     * against 30 and -1 against 10, so it lands at index 1. Reaching the end appends. Ids are only
     * compared with the elements before the insertion point.
     */
    public static int insertSorted(List<EmailSummary> destAttachments, EmailSummary attachment) {
        ListIterator<EmailSummary> iterator = destAttachments.listIterator();
        while (iterator.hasNext()) {
            EmailSummary tmpAttachment = iterator.next();
            if (attachment.getId().equals(tmpAttachment.getId())) {
                return -1; //already existed
            }

            if (attachmentComparator.compare(attachment, tmpAttachment) <= 0) {
                // Stepping back one place makes add() put the new item before tmpAttachment
                // instead of after it.
                iterator.previous();
                break;
            }
        }

        iterator.add(attachment);
        // After add(), previousIndex() is the index of the element just inserted.
        return iterator.previousIndex();
    }

    /**
     * Downsamples the image toward 1920 pixels a side and re-encodes it as JPEG at quality 80 in
     * the temp attachment directory, returning a file Uri. For fileName "photo.png", the output
     * file is based on "photo.jpg". Any failure returns null and shows one error toast, either at
     * an early return or at the end.
     */
    public static Uri compressImage(Context context, Uri imageUri, String fileName) {
        Uri result = null;
        if(TextUtils.isEmpty(fileName)) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "compress image file name is empty");
            return result;
        }
        OutputStream os = null;
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = decodeScaledBitmap(context, imageUri, 1920, 1920);
            if(scaledBitmap == null) {
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_compose_failure);
                return result;
            }

            // getBaseName drops the directories and the extension; if that leaves nothing, the
            // full name is kept.
            String encodeFileName = org.apache.commons.io.FilenameUtils.getBaseName(fileName);
            if(!TextUtils.isEmpty(encodeFileName)) {
                fileName = encodeFileName;
            }
            File outDir = getTempAttachmentDir();
            if(outDir == null) {
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_compose_failure);
                return result;
            }
            File outImageFile = AttachmentFiles.resolveUniqueFile(outDir,
                    AttachmentFiles.trimFileName(fileName + ".jpg"));
            os = new FileOutputStream(outImageFile);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.flush();

            result = Uri.fromFile(outImageFile);
        } catch (OutOfMemoryError e) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "OOO " + e.getMessage());
        } catch (Exception e) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "compress image failed with " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(os);
        }
        if(result == null) {
            ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_compose_failure);
        }

        return result;
    }

    public static boolean isNotPartial(EmailSummary attachment) {
        return !attachment.isPartial();
    }

    public static boolean isNotPending(EmailSummary attachment) {
        return !attachment.isPartial();
    }

    /**
     * Checks only the deleted, partial and failed flags, not whether the content has been
     * downloaded.
     */
    public static boolean isSaveable(EmailSummary attachment) {
        return !attachment.isDeleted() && !attachment.isPartial() && !attachment.isFailed();
    }

    /**
     * Also requires an owning message that exists and is not locked, so an attachment without one
     * is never ready.
     */
    public static boolean isReadyForSend(EmailSummary attachment) {
        return !attachment.isDeleted()
                && !attachment.isFailed()
                && !attachment.isPartial()
                && attachment.getMessageItem() != null
                && !attachment.getMessageItem().isLocked();
    }

    public static boolean isInlineImage(EmailSummary attachment) {
        return attachment.isImage() && !attachment.isDeleted();
    }

    /**
     * For a blocked download, shows a dialog giving the reason and returns false. The policy
     * message is used when isDeniedByPolicy is true, and the size-limit message otherwise. The
     * context must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public static boolean checkDownloadAllowed(Context context, EmailSummary attachment) {
        if (!attachment.isDownloadAllowed()) {
            int msgRes = attachment.isDeniedByPolicy() ? R.string.attachment_download_policy_deny :
                    R.string.attachment_download_size_limit;
            new InfoDialog().setTitleRes(msgRes)
                    .setPositiveButton(R.string.dialog_positive_label, (BaseDialog.DialogClickListener) null)
                    .showInActivity((FragmentActivity) context);
            return false;
        }
        return true;
    }

    /**
     * Starts every allowed attachment that is not yet downloaded and records which kinds were
     * refused. At most one toast follows, and the size-limit message wins over the policy message
     * when both kinds were refused.
     */
    public static void requestDownloadAll(List<? extends EmailSummary> attachments) {
        boolean showedSizeLimitToast = false;
        boolean showedPolicyDenyToast = false;

        for (EmailSummary attachment : attachments) {
            if (!attachment.isDownloaded()) {
                if (attachment.isDownloadAllowed()) {
                    attachment.download(true);
                } else {
                    if (attachment.isDeniedByPolicy()) {
                        if (!showedPolicyDenyToast) {
                            showedPolicyDenyToast = true;
                        }
                    } else {
                        if (!showedSizeLimitToast) {
                            showedSizeLimitToast = true;
                        }
                    }
                }
            }
        }

        if (showedSizeLimitToast) {
            ToastManager.show(R.string.attachment_download_all_size_limit_toast);
        } else if (showedPolicyDenyToast) {
            ToastManager.show(R.string.attachment_download_all_policy_deny_toast);
        }
    }

    /**
     * Builds a draft attachment from a picked Uri. Size and display name come from the provider's
     * OpenableColumns, with the File used as a fallback for file: Uris. The name then falls back
     * to the last path segment and finally to "unknown". The size stays -1 when nothing reports
     * it, and the MIME type may be null.
     */
    public static Draft.Attachment readAttachmentInfo(Context context, Uri uri) {
        long size = -1;
        String name = null;

        Cursor infoCursor = null;
        try {
            String[] projection = {
                    OpenableColumns.SIZE,
                    OpenableColumns.DISPLAY_NAME
            };

            infoCursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (infoCursor != null && infoCursor.moveToFirst()) {
                size = infoCursor.getLong(infoCursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                name = infoCursor.getString(infoCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger2.errorThrowable(Logger2.LogCategory.ATTACHMENT, e, "query attachment size and name failed");
        } finally {
            IOUtils.closeQuietly(infoCursor);
        }

        // The file fallback replaces both values even when the query supplied one of them; for a
        // missing file, length() gives 0.
        if (size == -1 || name == null) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    size = file.length();
                    name = file.getName();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "unknown";
        }

        String type = resolveMimeType(context, uri);

        return new Draft.Attachment(uri.toString(), name, type, size);
    }

    /**
     * Uris from this app's own attachment provider are resolved directly through AttachmentUris.
     * Any other Uri is read as in readAttachmentInfo, except that the name may stay null, because
     * there is no last-segment or "unknown" fallback.
     */
    public static EmailSummary createAttachmentFromUri(Context context, Uri uri) {
        if ("cn.eldaren.himail.attachmentprovider".equals(uri.getAuthority())) {
            AttachmentInfo info = AttachmentUris.fromUri(uri);
            return info != null ? info.getMessage() : null;
        }

        long size = -1;
        String name = null;

        Cursor infoCursor = null;
        try {
            String[] projection = {
                    OpenableColumns.SIZE,
                    OpenableColumns.DISPLAY_NAME
            };

            infoCursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (infoCursor != null && infoCursor.moveToFirst()) {
                size = infoCursor.getLong(infoCursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                name = infoCursor.getString(infoCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger2.errorThrowable(Logger2.LogCategory.ATTACHMENT, e, "query attachment size and name failed");
        } finally {
            IOUtils.closeQuietly(infoCursor);
        }

        if (size == -1 || name == null) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    size = file.length();
                    name = file.getName();
                }
            }
        }

        String type = resolveMimeType(context, uri);

        return ModelFactory.getInstance().createAttachment(name, uri.toString(), size, type, null, false);
    }

    /**
     * content: Uris ask the provider and file: Uris guess from the file name's extension. Any
     * other scheme is logged with a new Error to capture the caller's stack and returns null.
     */
    private static String resolveMimeType(Context context, Uri uri) {
        String type = null;
        if ("content".equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        } else if ("file".equals(uri.getScheme())) {
            String fileName = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(fileName)) {
                type = MimeTypes.resolveMimeType(fileName, "");
            }
        } else {
            Logger2.logTagged("JadeMail", "Unable to determine MIME type for uri=" + uri, new Error());
        }

        return type;
    }

    /**
     * Returns the tmp_attachment folder under the app's files directory, creating it when needed.
     * Returns null when creation fails or a non-directory already sits at that path; compressImage
     * treats null as failure.
     */
    public static File getTempAttachmentDir() {
        File attachmentDir = new File(AndroidStoragePaths.getInstance().getFilesDirPath(), "tmp_attachment");
        if(!attachmentDir.exists()) {
            if(attachmentDir.mkdirs()) {
                return attachmentDir;
            } else {
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Create tmp attachment directory failed!");
            }
        } else if(attachmentDir.isDirectory()) {
            return attachmentDir;
        } else {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "Tmp attachment directory path is not a directory");
        }

        return  null;
    }

    /**
     * Deletes everything inside the temp directory but keeps the directory itself; IOExceptions
     * are ignored, so some files may remain.
     */
    public static void clearTempAttachments() {
        File attachmentDir = getTempAttachmentDir();
        if(attachmentDir != null) {
            try {
                org.apache.commons.io.FileUtils.cleanDirectory(attachmentDir);
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
