/*
 * Provides attachment helpers: building view and share intents, saving attachments to the public
 * Downloads folder and registering them with DownloadManager, downscaling and recompressing
 * images, ordering attachment lists, and building attachment models from content or file URIs.
 * Saving goes through loadAttachments, which splits its input. Attachments that are not read-only
 * get the shared loadObserver and are hidden. Read-only ones are written out on a serial executor
 * through saveToExternalStorage, saveAttachmentToFile and addToDownloads. The static
 * canUseDownloadManager flag is shared by every save. The single attachmentOrder comparator backs
 * both sortAttachments and insertSorted, so incremental inserts follow the same order as a full
 * sort.
 */
package com.eldaren.email.utils.email;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.common.FileUtils;
import com.eldaren.email.job.ILoadAttachmentJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.provider.AttachmentProvider;
import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.new_reader.conversation.MessageFileActivity;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.utils.model.AttachmentUtils;
import com.eldaren.email.utils.protocol.AttachmentInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class AttachmentUtilities {
    /**
     * isAttachmentUri compares URI authorities against this value, and CONTENT_URI is built from
     * it, so URIs from buildAttachmentUri are recognized by isAttachmentUri.
     */
    public static final String AUTHORITY = UIEnvironmentUtils.getPackageName() + ".attachmentprovider";
    public static final String FILE_PROVIDER_AUTHORITY = UIEnvironmentUtils.getPackageName() + ".fileprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String[] ALL_MIME_TYPES = new String[]{"*/*"};
    public static final String[] ARCHIVE_MIME_TYPES = new String[]{"application/zip", "application/rar", "image/*", "video/*"};
    /**
     * createAttachmentIntent checks resolved types against this list with
     * MimeUtility.matchesMimeType. When supportsNougat is false, a match makes it rebuild the URI
     * through AttachmentProvider instead of converting it with FileProvider.
     */
    public static final String[] MEDIA_MIME_TYPES = new String[]{
            "video/mp4",
            "video/3gpp",
            "video/3gpp2",
            "video/webm",
            "video/x-matroska",
            "video/mp2ts",
            "video/quicktime",
            "audio/mpeg",
            "audio/flac",
            "application/x-flac",
            "audio/midi",
            "audio/x-wav",
            "application/rar",
            "application/x-rar-compressed",
            "application/zip",
            "application/x-autocad"
    };
    /**
     * Filled once by the static block below. The set is public and mutable, so any later addition
     * is seen by every reader.
     */
    public static final Set<String> IMAGE_MIME_TYPES = new HashSet<>();

    static {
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
     * A single-column projection, so getAttachmentFromUri can read the size from column 0.
     */
    private static final String[] SIZE_PROJECTION = {
            OpenableColumns.SIZE
    };

    /**
     * Reads a column as a String. getDisplayName pairs it with queryColumn and column 0 of
     * DISPLAY_NAME_PROJECTION.
     */
    private static final CursorGetter<String> STRING_GETTER = new CursorGetter<String>() {
        @Override
        public String read(Cursor cursor, int col) {
            return cursor.getString(col);
        }
    };

    /**
     * queryColumn calls this on the first row only, which lets one query helper return a value of
     * any column type.
     */
    public interface CursorGetter<T> {
        public T read(Cursor cursor, int col);
    }

    public static class Columns implements BaseColumns, OpenableColumns {
    }

    private static final String[] DISPLAY_NAME_PROJECTION = {
            OpenableColumns.DISPLAY_NAME
    };

    /**
     * Starts true and is set false by addToDownloads on its first exception. Nothing here sets it
     * back, so later saves still write the file but skip the media scan, the DownloadManager
     * registration and the success toast.
     */
    private static boolean canUseDownloadManager = true;
    /**
     * Orders attachments from different messages newest message first. Attachments of the same
     * message go by ascending id. For example, a message stamped 1000 compared with one stamped
     * 2000 gives 1, so the 2000 one sorts ahead.
     */
    private static Comparator<IAttachment> attachmentOrder = new Comparator<IAttachment>() {

        @Override
        public int compare(IAttachment lhs, IAttachment rhs) {
            int result;
            if (lhs.getMessage() != null && rhs.getMessage() != null) {
                // Message equality, not timestamp equality, decides whether the id tiebreak
                // applies. Two distinct messages with the same timestamp compare as 0.
                if (!lhs.getMessage().equals(rhs.getMessage())) {
                    long lhsTime = lhs.getMessage().getTimestamp();
                    long rhsTime = rhs.getMessage().getTimestamp();
                    if (lhsTime > rhsTime) {
                        result = -1;
                    } else if (lhsTime < rhsTime) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else if (lhs.getId() > rhs.getId()) {
                    result = 1;
                } else {
                    result = -1;
                }
            } else {
                result = 0;
                // Either message missing makes the pair compare equal. The report carries the MIME
                // type only for the side whose message is null, and an empty string for the other
                // side.
                LogUtils.report(LogUtils.LogCategory.ATTACHMENT,
                        "Attachment's message is null: " +
                                (lhs.getMessage() != null ? "" : lhs.getMimeType()) + "," +
                                (rhs.getMessage() != null ? "" : rhs.getMimeType()));
            }
            return result;
        }
    };

    /**
     * One shared observer instance serves every attachment registered in loadAttachments. Jobs
     * that are not ILoadAttachmentJob are ignored and leave it registered. After a failed load, or
     * when the attachment is still not read-only, nothing further happens.
     */
    private static JobObserver loadObserver = new JobObserver.SimpleJobObserver() {
        @Override
        public void onJobFinish(Job job, Job.FinishResult result) {
            if (job instanceof ILoadAttachmentJob) {
                final IAttachment attachment = ((ILoadAttachmentJob) job).getAttachment();
                // Unregistering first means each registration fires at most once. When the
                // attachment is read-only by then, loadAttachment sends it straight to the save
                // path without registering again.
                attachment.removeJobObserver(this);
                if (result.isSuccessful() && attachment.isReadOnly()) {
                    AttachmentUtilities.loadAttachment(attachment);
                }
            }
        }
    };

    /**
     * Inserts "_" plus the index before the last dot of the absolute path and renames the file,
     * for example /d/report.pdf with 2 becomes /d/report_2.pdf. Returns null when the file is null
     * or missing, when no dot lies past position 1, or when renameTo fails. The dot is searched in
     * the whole path, so for /x.d/f the index goes into the directory part (/x_2.d/f).
     */
    public static File renameWithIndex(File file, int index) {
        File target = null;
        if (file != null && file.exists()) {
            String pathName = file.getAbsolutePath();
            int dotPos = pathName.lastIndexOf('.');
            if (dotPos > 1) {
                String purePathName = pathName.substring(0, dotPos) + "_" + index + pathName.substring(dotPos);
                target = new File(purePathName);
                if (!file.renameTo(target)) {
                    target = null;
                }
            }
        }
        return target;
    }

    /**
     * Reads back the number that renameWithIndex appends. It drops everything from the last dot,
     * then parses the text after the last underscore: "report_2.pdf" gives 2, and "a_-3.txt" gives
     * -3 because parseInt accepts a sign. The result is 0 for empty input, for a dot at position 0
     * or 1, for an underscore that is first or last, and for non-numeric text such as
     * "my_file.txt".
     */
    public static int parseIndex(String pathName) {
        int index = 0;
        if (!TextUtils.isEmpty(pathName)) {
            int dotPos = pathName.lastIndexOf('.');
            if (dotPos > 1) {
                pathName = pathName.substring(0, dotPos);
                if (!TextUtils.isEmpty(pathName)) {
                    int underLinePos = pathName.lastIndexOf('_');
                    if (underLinePos > 0 && underLinePos < pathName.length() - 1) {
                        pathName = pathName.substring(underLinePos + 1);
                        try {
                            index = Integer.parseInt(pathName);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Decodes in two passes. The first pass reads only the image bounds, and the second decodes
     * pixels with the computed inSampleSize. Returns null on an IOException, an OutOfMemoryError,
     * a null stream or an undecodable image.
     */
    public static Bitmap scaleBitmap(Context context, Uri contentUri, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;

        InputStream is = null;
        int maximumSide;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = context.getContentResolver().openInputStream(contentUri);
            if (is != null) {
                BitmapFactory.decodeStream(is, null, options);
                is.close();
            }

            // Now we know if we need to scale it or not; do the actual work, if needed
            if ((options.outHeight > maxHeight) || (options.outWidth > maxWidth)) {
                // A bound of 0 or less yields 0, so the other side's ratio decides.
                int scaleByHeight = maxHeight <= 0 ? 0 : Math.round((float) options.outHeight / maxHeight);
                int scaleByWidth = maxWidth <= 0 ? 0 : Math.round((float) options.outWidth / maxWidth);
                // The larger rounded ratio wins. For 4000x3000 with 1920x1920: round(1.5625)=2
                // and round(2.08)=2, so 2, giving 2000x1500. For 4000x1000: max(2, 1)=2, giving
                // 2000x500.
                int scale = (scaleByHeight > scaleByWidth ? scaleByHeight : scaleByWidth);

                maximumSide = scale;
                // When both bounds are 0 or less, both ratios are 0. Clamping to 1 then decodes at
                // full size, because an image always exceeds such bounds.
                if (maximumSide < 1) {
                    maximumSide = 1;
                }
            } else {
                maximumSide = 1;
            }

            // A fresh Options object leaves inJustDecodeBounds off, so the second decode produces
            // pixels instead of only bounds.
            options = new BitmapFactory.Options();
            options.inSampleSize = maximumSide;
            is = context.getContentResolver().openInputStream(contentUri);
            if (is != null) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.log("JadeMail", "Attachment scale failed with exception " + e.getMessage());
        } catch (OutOfMemoryError e) {
            LogUtils.log("JadeMail", "scale image failed with " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes whichever stream was open when an exception skipped the explicit close calls
            // above.
            IOUtils.closeQuietly(is);
        }

        return bitmap;
    }

    /**
     * Picks the source URI in order. In-memory content is wrapped through AttachmentProvider, and
     * a null result returns null, which shareAttachment reports as a removed attachment. Otherwise
     * the stored location is parsed. With neither, or with a null attachment, it throws
     * EntityNotFoundException.
     */
    public static Intent createAttachmentIntent(Context context, IAttachment attachment, String action) throws EntityNotFoundException {
        final Uri contentUri;
        if (attachment == null) {
            throw new EntityNotFoundException("Can't create attachment intent");
        }

        if (attachment.getContent() != null) {
            contentUri = AttachmentProvider.createContentUri(context, attachment, new ByteArrayInputStream(attachment.getContent()));
            if (contentUri == null) {
                return null;
            }
        } else if (attachment.getLocation() != null) {
            contentUri = Uri.parse(attachment.getLocation());
        } else {
            throw new EntityNotFoundException("Can't create attachment intent");
        }


        Intent intent;
        // Viewing a downloaded attachment opens the in-app MessageFileActivity. That intent gets
        // none of the type, flags or tracking extra set in the other branch.
        if (Intent.ACTION_VIEW.equals(action) && attachment.isDownloaded()) {
            intent = MessageFileActivity.createIntent(context, contentUri, attachment.getAccount());
        } else {
            String type = AttachmentInfoUtils.resolveMimeType(attachment.getMimeType(), attachment.getFileName());
            boolean useFileUri = !UIEnvironmentUtils.supportsNougat() && MimeUtility.matchesMimeType(type, MEDIA_MIME_TYPES);
            Uri uri = contentUri;
            if (useFileUri && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                try {
                    uri = AttachmentProvider.createContentUri(context,
                            attachment, context.getContentResolver().openInputStream(uri));
                } catch (Exception e) {
                    LogUtils.e(LogUtils.LogCategory.ATTACHMENT, "Transfer Uri to file Uri failed. Uri: %s", uri);
                }
            } else if (!useFileUri && ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                try {
                    uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
                } catch (Throwable t) {
                    LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, t, "Transfer file to contentUri failed. Uri: %s", uri);
                }
            }

            intent = new Intent(action);
            // Only VIEW and SEND get a URI and type. Any other action gets an intent that carries
            // just the flags and the tracking extra.
            if (Intent.ACTION_VIEW.equals(action)) {
                intent.setDataAndType(uri, type);
            } else if (Intent.ACTION_SEND.equals(action)) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(type);
            }
            // Granting read permission lets the receiving app open the content URI that is passed
            // to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
        }

        return intent;
    }

    /**
     * A null intent and EntityNotFoundException both show the same "removed" toast. When no app
     * can handle the intent, a three-line failure toast appears. Otherwise a chooser starts, and
     * because the action is SEND, the MessageFileActivity path is never used here.
     */
    public static void shareAttachment(Context context, IAttachment attachment) {
        try {
            Intent intent = createAttachmentIntent(context, attachment, Intent.ACTION_SEND);
            if (intent == null) {
                ToastManager.showIconToastResource(R.drawable.ic_fail, R.string.toast_share_attachment_is_removed);
                return;
            }

            if (!UiUtilities.canHandleIntent(intent)) {
                ToastManager.showIconToastWithLines(R.drawable.ic_fail,
                        context.getString(R.string.toast_share_attachment_no_handler_found), 3);
                return;
            }

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_share_attachment)));
        } catch (EntityNotFoundException e) {
            ToastManager.showIconToastResource(R.drawable.ic_fail, R.string.toast_share_attachment_is_removed);
        }
    }

    /**
     * Only the authority is compared; scheme and path are ignored. A null URI gives false.
     */
    public static boolean isAttachmentUri(Uri uri) {
        return uri != null && AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Returns -1 when the account has no policy or its maximum is 0 or less. Callers therefore
     * read -1 as no limit and any positive value as the cap.
     */
    public static int getAttachmentSizeLimit(IAccount account) {
        if (account.getPolicy() == null || account.getPolicy().getMaxAttachmentSize() <= 0) {
            return -1;
        } else {
            return account.getPolicy().getMaxAttachmentSize();
        }
    }

    public static void loadAttachment(final IAttachment attachment) {
        loadAttachments(Collections.singletonList(attachment));
    }

    /**
     * Not-read-only attachments are hidden and watched by loadObserver; nothing here starts their
     * jobs. Read-only ones are gathered and saved together in one serial task at NORMAL priority.
     * An empty input, or one with no read-only attachments, schedules nothing.
     */
    public static void loadAttachments(List<? extends IAttachment> attachments) {
        final List<IAttachment> pending = new ArrayList<>();
        for (IAttachment attachment : attachments) {
            if (!attachment.isReadOnly()) {
                attachment.addJobObserver(loadObserver);
                attachment.setHidden(true);
            } else {
                pending.add(attachment);
            }
        }

        if (!pending.isEmpty()) {
            JadeExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    saveToExternalStorage(pending);
                }
            }, Job.Priority.NORMAL);
        }
    }

    /**
     * Saves into the public Downloads directory and does nothing, returning true, when that
     * directory is null. A single failed copy deletes its target, shows a toast and moves on to
     * the next attachment. The result is false only when an IOException escapes, which also
     * abandons the attachments still left in the loop.
     */
    public static boolean saveToExternalStorage(List<IAttachment> attachments) {
        boolean succeeded = true;

        try {
            File path = UIEnvironmentUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (path != null) {
                path.mkdirs();
                for (IAttachment attachment : attachments) {
                    // fileNameOf keeps only the last path component, so "../../x.pdf" becomes
                    // "x.pdf" and stays inside the Downloads path. Names that end up empty,
                    // including "." and "..", fall back to the attachment id.
                    String name = fileNameOf(attachment.getFileName());
                    if (TextUtils.isEmpty(name)) {
                        name = attachment.getId() + "";
                    }
                    File target = FileUtils.createFile(path, name);
                    if (saveAttachmentToFile(attachment, target)) {
                        addToDownloads(attachment, target);
                    } else {
                        target.delete();
                        ToastManager.showIconToastResource(R.drawable.ic_fail, R.string.toast_save_attachment_failed);
                        LogUtils.e(LogUtils.LogCategory.ATTACHMENT, "save attachments to external failed");
                    }
                }
            }
        } catch (IOException e) {
            ToastManager.showIconToastResource(R.drawable.ic_fail, R.string.toast_save_attachment_failed);
            LogUtils.e(LogUtils.LogCategory.ATTACHMENT, "save attachments to external failed '%s'", e.toString());
            succeeded = false;
        }

        return succeeded;
    }

    /**
     * Chooses the byte source in order: non-empty in-memory content, then the stored location,
     * then a provider URI built from the account id and attachment id. With no location and no
     * account, it throws FileNotFoundException internally and returns false. A negative copy size
     * also returns false.
     */
    public static boolean saveAttachmentToFile(IAttachment attachment, File path) {
        InputStream is = null;
        boolean ok = true;
        try {
            if (attachment.getContent() != null && attachment.getContent().length > 0) {
                is = new ByteArrayInputStream(attachment.getContent());
            } else {
                Uri uri = null;
                // An empty location string is treated the same as a missing one and falls through
                // to the built provider URI.
                if (!android.text.TextUtils.isEmpty(attachment.getLocation())) {
                    uri = Uri.parse(attachment.getLocation());
                }

                if (uri == null) {
                    if (attachment.getAccount() == null) {
                        throw new FileNotFoundException();
                    } else {
                        uri = buildAttachmentUri(attachment.getAccount().getAccountId(), attachment.getId());
                    }
                }

                is = UIEnvironmentUtils.getContext().getContentResolver().openInputStream(uri);
            }

            if (is == null) {
                throw new FileNotFoundException();
            }

            long size = FileUtils.copyStream(is, path);
            if (size < 0) {
                ok = false;
            }
        } catch (FileNotFoundException e) {
            LogUtils.log("JadeMail", e,
                    "IOException detected when saving attachment file. %s", e.getMessage());
            ok = false;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return ok;
    }

    /**
     * Uses File.getName to keep the last component, so "a/b/c.txt" gives "c.txt". Null returns
     * null, and "." or ".." return "" so callers fall back to an id.
     */
    private static String fileNameOf(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    public static Uri buildAttachmentUri(long accountId, long attachmentId) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(accountId))
                .appendPath(Long.toString(attachmentId)).build();
    }

    /**
     * Scans the saved file, then registers it as a completed download that shows a notification,
     * with the file name as both title and description. The declared size comes from the
     * attachment, not from the file. The download URI is stored as the content id, and any
     * exception turns the feature off for later calls.
     */
    private static void addToDownloads(IAttachment attachment, File file) {
        if (canUseDownloadManager) {
            String path = file.getAbsolutePath();
            Context context = UIEnvironmentUtils.getContext();
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            try {
                long id = downloadManager.addCompletedDownload(attachment.getFileName(),
                        attachment.getFileName(), false, attachment.getMimeType(),
                        path, attachment.getSize(), true);
                Uri contentUri = downloadManager.getUriForDownloadedFile(id);
                attachment.setContentId(contentUri.toString());
                ToastManager.showToast(R.string.toast_save_attachment_success);
            } catch (Exception e) {
                canUseDownloadManager = false;
                LogUtils.log(LogUtils.LogCategory.ATTACHMENT, e);
            }
        }
    }

    /**
     * Sorts the list in place with attachmentOrder.
     */
    public static void sortAttachments(List<? extends IAttachment> attachments) {
        Collections.sort(attachments, attachmentOrder);
    }

    /**
     * Inserts before the first element that the new attachment compares at or below. For [A t=300,
     * B t=100] and a new C at t=200, C goes after A and before B, and the method returns 1. An
     * empty list gives index 0. The method returns -1 only for an equal id found among the
     * elements visited before that point.
     */
    public static int insertSorted(List<IAttachment> attachments, IAttachment attachment) {
        ListIterator<IAttachment> iter = attachments.listIterator();

        while (iter.hasNext()) {
            IAttachment next = iter.next();
            if (attachment.getId().equals(next.getId())) {
                return -1;
            } else if (attachmentOrder.compare(attachment, next) <= 0) {
                iter.previous();
                break;
            }
        }

        iter.add(attachment);
        // After iter.add, previousIndex is the position of the element just added.
        return iter.previousIndex();
    }

    public static void installPackage(String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work from the non-Activity context that getContext may
        // return.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(name), "application/vnd.android.package-archive");
        UIEnvironmentUtils.getContext().startActivity(intent);
    }

    /**
     * Fits the image into a 1920x1920 box through scaleBitmap, writes it as JPEG at quality 80 to
     * the external dir as <base>.jpg, and returns its file URI. Any existing file with that name
     * is deleted first, so attachments sharing a base name overwrite each other. A null bitmap or
     * any exception, including a null file name, ends with the failure toast and a null return.
     */
    public static Uri compressImage(Context context, Uri uri, IAttachment attachment) {
        try {
            Bitmap bm = scaleBitmap(context, uri, 1920, 1920);

            if (bm != null) {
                String name = fileNameOf(attachment.getFileName());
                // The dot is escaped because split takes a regex. "a.b.png" becomes "a.b". ".png"
                // splits into ["", "png"] and strips to "", so the attachment id is used instead.
                String[] fileName = name.split("\\.");

                if (fileName.length > 1) {
                    name = name.substring(0, Math.max(0, name.length() - fileName[fileName.length - 1].length() - 1));
                }
                if (TextUtils.isEmpty(name)) {
                    name = attachment.getId() + "";
                }

                File file = new File(
                        DirectoryUtils.getInstance().getExternalDir(),
                        name + ".jpg");
                file.delete();
                OutputStream fOutputStream = new FileOutputStream(file);

                bm.compress(Bitmap.CompressFormat.JPEG, 80, fOutputStream);

                fOutputStream.close();
                return Uri.fromFile(file);
            }
        } catch (OutOfMemoryError e) {
            LogUtils.log("JadeMail", "compress image failed with " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToastManager.showIconToastResource(R.drawable.ic_fail, R.string.toast_picture_select_fail);
        return null;
    }

    /**
     * True only when the attachment is not pending and AttachmentUtils.isAttachmentUnavailable
     * holds. canSaveAttachment applies exactly the same test.
     */
    public static boolean canLoadAttachment(IAttachment attachment) {
        return !attachment.isPending() && AttachmentUtils.isAttachmentUnavailable(attachment);
    }

    public static boolean canSaveAttachment(IAttachment attachment) {
        return !attachment.isPending() && AttachmentUtils.isAttachmentUnavailable(attachment);
    }

    /**
     * Uses the same test as canLoadAttachment, and also excludes inline and removed attachments.
     */
    public static boolean canPreview(IAttachment attachment) {
        return !attachment.isInline() && !attachment.isPending() && !attachment.isRemoved() && AttachmentUtils.isAttachmentUnavailable(attachment);
    }

    /**
     * Needs everything canPreview checks, plus a non-null mailbox whose type passes the check
     * below.
     */
    public static boolean canDownloadAttachment(IAttachment attachment) {
        // Mailbox type 257 is excluded
        return !attachment.isInline() && !attachment.isRemoved() &&
                !attachment.isPending() &&
                AttachmentUtils.isAttachmentUnavailable(attachment) &&
                attachment.getMailbox() != null &&
                attachment.getMailbox().getType() != 257;
    }

    /**
     * Does not look at pending or removed state. It needs only embedded, not inline, and the
     * isAttachmentUnavailable check.
     */
    public static boolean canShowEmbedded(IAttachment attachment) {
        return attachment.isEmbedded() && !attachment.isInline() && AttachmentUtils.isAttachmentUnavailable(attachment);
    }

    /**
     * For this app's own URIs, segment 1 is parsed as an attachment id, and the parent of the
     * stored attachment is returned. A parse or lookup failure is logged and the URI is then
     * handled like a foreign one. Otherwise a new model is built from the display name, the URI
     * string, the size and the MIME type.
     */
    public static IAttachment getAttachmentFromUri(Context context, Uri uri) {
        // Already a local attachment
        if (AttachmentUtilities.isAttachmentUri(uri)) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() >= 2) {
                try {
                    String attachmentId = pathSegments.get(1);
                    return UnitedAccount.getInstance().getAttachmentById(Long.parseLong(attachmentId)).getParentAttachment();
                } catch (EntityNotFoundException | NumberFormatException e) {
                    LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, e, e.getMessage());
                }
            }
        }

        ContentResolver contentResolver = context.getContentResolver();
        String name = getDisplayName(context, uri);
        long sz = -1L;
        // A null cursor or an empty result leaves sz at -1, and the fallbacks below take over.
        Cursor metadataCursor = contentResolver.query(uri, SIZE_PROJECTION, null, null, null);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    sz = metadataCursor.getLong(0);
                }
            } finally {
                metadataCursor.close();
            }
        }
        // File.length returns 0 for a missing file, so file URIs with a path never reach the
        // default. Content URIs whose provider reports no size get 26214401.
        if (sz < 0) {
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    sz = new File(path).length();
                }
            }
            if (sz < 0) {
                // Size still unknown: one byte over 25 MB
                sz = 26214401L;
            }
        }
        return ModelFactory.getInstance().createAttachment(name, uri.toString(), sz, getMimeType(context, uri));
    }

    public static String getDisplayName(Context context, Uri uri) {
        String displayName = queryColumn(context, uri, DISPLAY_NAME_PROJECTION, null, null, null, 0, null, STRING_GETTER);
        if (displayName == null) displayName = uri.getLastPathSegment();
        return displayName;
    }

    /**
     * Reads only the first row. A null cursor or no rows returns defaultValue. The getter runs
     * before the finally block closes the cursor, so it must not keep the cursor.
     */
    public static <T> T queryColumn(Context context, Uri uri, String[] projection,
                                    String selection, String[] selectionArgs, String sortOrder,
                                    int col, T defaultValue, CursorGetter<T> getter) {
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return getter.read(cursor, col);
                }
            } finally {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * Scheme matching here is case-sensitive, unlike the equalsIgnoreCase checks in
     * createAttachmentIntent. For content URIs, the resolver's type wins, and the last path
     * segment is used only when the resolver returns null. File URIs use the segment alone. Any
     * other scheme logs an error and returns null.
     */
    public static String getMimeType(Context context, Uri uri) {
        String result = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            result = context.getContentResolver().getType(uri);
            if (result == null) {
                String name = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(name)) {
                    result = AttachmentInfoUtils.resolveMimeType(name, "");
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String name = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(name)) {
                result = AttachmentInfoUtils.resolveMimeType(name, "");
            }
        } else {
            LogUtils.e("JadeMail", "Unable to determine MIME type for uri=" + uri, new Error());
        }
        return result;
    }
}
