package com.eldaren.email.ui.new_reader.conversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import cn.eldaren.himail.R;

import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ShareAttachmentHelper;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime2.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageContextMenuHandler implements View.OnCreateContextMenuListener {
    /**
     * These are the ids passed to ListDialog.addAction. A given url gets either open or copy,
     * never both.
     */
    private final Integer ACTION_OPEN = 1;
    private final Integer ACTION_SAVE = 2;
    private final Integer ACTION_COPY = 3;

    // Matches a base64 data URI without its "data:" prefix: group 2 is the mime type, group 3 the payload.
    private static final Pattern DATA_URI_PATTERN = Pattern
            .compile("(([\\w.+-]+/[\\w.+-]+);base64,)(.*)", Pattern.CASE_INSENSITIVE);

    private Context context;
    private Fragment fragmentManager;
    /**
     * Maps an image url to its attachment. Used by openImage, and by SaveImageTask to name local
     * files.
     */
    private ImageUrlResolver resolver;

    /**
     * Holds the dialog from the last long press, so a new press can dismiss it before building
     * another.
     */
    private ListDialog menuDialog;

    public ImageContextMenuHandler(Context context, Fragment fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes this listener is registered only on a WebView. The hit test describes
        // the element under the last touch.
        WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();

        if (hitTestResult != null) {
            switch (hitTestResult.getType()) {
                // A plain image and an image inside a link both open the menu. Every other hit
                // type is ignored.
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                case WebView.HitTestResult.IMAGE_TYPE: {
                    String url = hitTestResult.getExtra();
                    if (!TextUtils.isEmpty(url)) {
                        // For example, data:image/png;base64,... becomes image/png;base64,...,
                        // which DATA_URI_PATTERN then matches in copyLink and prepareStream.
                        if (url.startsWith("data:")) {
                            url = url.substring("data:".length());
                        }

                        // Images addressed by cid: or CID: get no menu. These are the only two
                        // letter cases checked.
                        if (!url.startsWith("cid:") && !url.startsWith("CID:")) {
                            showImageMenu(url);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    public void setResolver(ImageUrlResolver resolver) {
        this.resolver = resolver;
    }

    private void showImageMenu(final String url) {
        AnalyticsTracker.trackEvent(context, "reader_ops", "open_menu");

        // Only one menu is on screen at a time. A dialog still showing is closed before the field
        // is replaced.
        if (menuDialog != null && menuDialog.isShowingDialog()) {
            menuDialog.dismiss();
        }

        menuDialog = new ListDialog();

        // Local uris can be opened through the resolver. Remote urls and inline data payloads can
        // only have their text copied.
        if (isLocalUri(url)) {
            menuDialog.addAction(ACTION_OPEN, R.string.context_menu_open_img_title, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    openImage(url);
                }
            });
        } else {
            menuDialog.addAction(ACTION_COPY, R.string.context_menu_copy_link_title, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    copyLink(url);
                }
            });
        }


        // Save is offered for every kind of url, but only when the feature registry enables it.
        if (FeatureRegistry.getCapabilities().isSaveEnabled()) {
            menuDialog.addAction(ACTION_SAVE, R.string.context_menu_save_img_title, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    saveImage(url);
                }
            });
        }

        // The negative button has no listener, so it only closes the dialog. The cast requires the
        // constructor's context to be a FragmentActivity.
        menuDialog.setNegativeButton(R.string.dialog_negative_label, null).showInActivity((FragmentActivity) context);
    }

    private boolean isLocalUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            String lowercase = url.toLowerCase();
            return lowercase.startsWith(ContentResolver.SCHEME_CONTENT + "://")
                    || lowercase.startsWith(ContentResolver.SCHEME_FILE + "://");
        }
    }

    private void copyLink(String url) {
        AnalyticsTracker.trackEvent(context, "reader_ops", "copy_link");

        // Inline data uris had their "data:" prefix removed; it is restored for the clipboard.
        if (DATA_URI_PATTERN.matcher(url).lookingAt()) {
            // lookingAt anchors the match at the start. So image/png;base64,... becomes
            // data:image/png;base64,..., while a remote url is copied unchanged.
            url = "data:" + url;
        }

        ClipboardManager cm = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // The clip has no label. The whole url, including any base64 payload, becomes plain text.
        cm.setPrimaryClip(ClipData.newPlainText(null, url));

        ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.copy_image_link);
    }

    private void saveImage(String url) {
        AnalyticsTracker.trackEvent(context, "reader_ops", "save_image");
        // A new task is created for each save, and downloading and writing happen off the UI
        // thread.
        new SaveImageTask(url).execute();
    }

    private void openImage(String url) {
        AnalyticsTracker.trackEvent(context, "reader_ops", "open_image");

        // A null result means the resolver knows no attachment for this uri. The user then gets an
        // error toast instead of a viewer.
        EmailSummary attachment = this.resolver.resolveAttachment(url);
        if (attachment == null) {
            ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.conversation_image_not_exist);
        } else {
            if (!AttachmentDecoder.matchesAny(MimeTypes.resolveMimeType(attachment.getFileName(), attachment.getMimeType()), MimeTypes.IMAGE_MIME_TYPES)) {
                attachment.setMimeType("image/*");
            }

            ShareAttachmentHelper.viewAttachment(context, attachment, new ShareAttachmentHelper.IntentCallback() {
                @Override
                public void onIntentReady(Intent intent) {
                    // The intent is started only if some activity can handle it. Otherwise an
                    // error toast is shown.
                    if (ViewUtils.hasActivityFor(intent)) {
                        context.startActivity(intent);
                    } else {
                        ToastManager.showWithIcon(R.drawable.ic_toast_error,
                                context.getString(R.string.attachment_info_no_intent), 3);
                    }
                }

                @Override
                public void onError() {
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.attachment_storage_not_found);
                }
            });
        }
    }

    /**
     * A true result means the image was written and registered as a download. Every failure path
     * returns false, and onPostExecute turns the result into a toast.
     */
    private class SaveImageTask extends BackgroundTask<Void, Void, Boolean> {

        private String url;
        /**
         * Set by prepareStream. It stays null when the content resolver could not open the uri,
         * which ends the task with false.
         */
        private InputStream stream;
        /**
         * The file name guessed by prepareStream. It comes from the attachment, the uri, the mime
         * type or the response content type.
         */
        private String fileName;

        public SaveImageTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.context_menu_begin_save);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The buffer is borrowed from a shared pool and returned in finally on every path,
            // including the early returns.
            byte[] buffer = SharedBufferPool.getDefaultBuffer();
            OutputStream fos = null;
            try {
                // A null download directory ends the task before any stream is opened.
                File dir = AppRuntime.getExternalStoragePublicDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    return false;
                }

                // prepareStream can throw IOException, for instance when a remote url cannot be
                // read. The catch below turns that into false.
                prepareStream();

                if (stream == null) {
                    return false;
                }

                // mkdirs is tried only when the folder is missing. If it fails, nothing is
                // written.
                if (!dir.exists() && !dir.mkdirs()) {
                    Logger2.logError(Logger2.LogCategory.READER, "can not create download folder");
                    return false;
                }

                File file = AttachmentFiles.resolveUniqueFile(dir, AttachmentFiles.trimFileName(fileName));
                fos = new FileOutputStream(file);

                // copyLarge copies through the borrowed buffer and returns the byte count as a
                // long. That count is reported with the download.
                long size = org.apache.commons.io.IOUtils.copyLarge(stream, fos, buffer);
                fos.flush();

                String mimeType = MimeTypes.resolveMimeType(fileName, "image/*");

                // The saved file is registered with its absolute path, name, mime type and copied
                // size.
                AttachmentUtils.registerCompletedDownload(context, file.getAbsolutePath(), file.getName(), mimeType, size);
                return true;
            } catch (IOException e1) {
                Logger2.logException(Logger2.LogCategory.ATTACHMENT, e1);
                return false;
            } finally {
                // Both streams are closed quietly. A null stream or a failed close therefore does
                // not replace the value already being returned.
                org.apache.commons.io.IOUtils.closeQuietly(stream);
                org.apache.commons.io.IOUtils.closeQuietly(fos);
                SharedBufferPool.returnBuffer(buffer);
            }
        }

        // Opens the image source (local uri, inline data uri or remote url) and guesses its file name.
        private void prepareStream() throws IOException {
            // Local uris are opened through the content resolver. Their name comes from the
            // resolved attachment when the resolver knows one.
            if (isLocalUri(this.url)) {
                Uri uri = Uri.parse(url);
                stream = context.getContentResolver().openInputStream(uri);

                EmailSummary attachment = resolver.resolveAttachment(url);
                if (attachment != null) {
                    fileName = attachment.getFileName();
                } else {
                    fileName = url.substring(8);
                }
            } else {
                // Any other url is first tried as an inline base64 payload, whose data: prefix was
                // stripped in onCreateContextMenu. Otherwise it is fetched as a remote URL.
                Matcher matcher = DATA_URI_PATTERN.matcher(this.url);
                if (matcher.find()) {
                    String mimeType = matcher.group(2);
                    String data = matcher.group(3);

                    // The payload string is wrapped as a stream and decoded as doInBackground
                    // copies it.
                    stream = new org.apache.james.mime4j.codec.Base64InputStream(org.apache.commons.io.IOUtils.toInputStream(data));
                    // With an empty url to draw on, guessFileName builds a generic name whose
                    // extension comes from the mime type in the payload header.
                    fileName = URLUtil.guessFileName("", null, mimeType);
                } else {
                    URL url = new URL(this.url);
                    URLConnection connection = url.openConnection();
                    // getInputStream performs the request on the background thread. The content
                    // type the connection reports then feeds the file name guess.
                    stream = connection.getInputStream();

                    fileName = URLUtil.guessFileName(this.url, null, connection.getContentType());
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread with the result of doInBackground, showing a success toast or
            // an error toast.
            if (success) {
                ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.context_menu_img_saved);
            } else {
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.conversation_image_cant_open);
            }
        }
    }

    /**
     * Maps an image url to its attachment. openImage treats a null return as not found, and
     * prepareStream falls back to part of the url for the name.
     */
    public interface ImageUrlResolver {
        EmailSummary resolveAttachment(String url);
    }
}
