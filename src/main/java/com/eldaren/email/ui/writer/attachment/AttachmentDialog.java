/*
 * Shows a grid dialog of ways to add an attachment and passes the user's choice to an
 * AttachCallback. newInstance stores the callback and builds the items. Building the items
 * prepares every intent in advance and reserves a camera output file, so the caller must read
 * getPhotoFile on the same instance after the capture returns. Clicks are dispatched by action id:
 * ids 1 to 3 pass the prepared intent with a request code equal to the id, and the other ids call
 * the matching request method. With no callback, clicks do nothing.
 */
package com.eldaren.email.ui.writer.attachment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.widget.filechooser.FileChooserActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AttachmentDialog extends ListDialog implements BaseDialog.DialogClickListener {

    public interface AttachCallback {
        void onAttachmentChosen(Intent intent, int requestCode, String placeholder);

        void onRecordRequest();

        void onLocationRequest();

        void onSmimeSettings();
    }

    private AttachCallback callback;
    private Intent fileIntent;
    private Intent cameraIntent;
    private Intent albumIntent;
    private File photoFile;

    public static synchronized AttachmentDialog newInstance(Context context, AttachCallback callback) {
        AttachmentDialog dialog = new AttachmentDialog();
        dialog.callback = callback;
        dialog.setTitleRes(R.string.attach_action);
        dialog.addItems(context);
        return dialog;
    }

    public AttachmentDialog() {
        super(ListStyle.GRID);
    }

    public File getPhotoFile() {
        return photoFile;
    }

    /**
     * File, location and record are always added. Camera is added only when a photo file could be
     * reserved and some activity handles the capture intent. Album is added only when some
     * activity handles the pick intent. Items appear in the order of the addAction calls.
     */
    private void addItems(Context context) {
        PackageManager pm = context.getPackageManager();
        fileIntent = FileChooserActivity.createPickIntent(context, AttachmentUtils.ALL_MIME_TYPES[0]);
        addAction(1, R.string.add_attachment_file, R.drawable.add_attachment_file, this);

        createPhotoFile(context);
        if (photoFile != null) {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri = AppRuntime.isNougatOrLater()
                ? ShareFileProvider.getUriForFile(context, photoFile)
                : Uri.fromFile(photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(cameraIntent, 0);
            if (!resolveInfos.isEmpty()) {
                addAction(2, R.string.add_attachment_camera, R.drawable.add_attachment_camera, this);
            }
        }

        albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        albumIntent.setType("vnd.android.cursor.dir/image");
        if (AppRuntime.isJellyBeanMr2OrLater()) {
            albumIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Extras specific to some device makers, picked by DeviceUtils checks, ask those galleries
        // for multi-select on top of the standard EXTRA_ALLOW_MULTIPLE.
        if (DeviceUtils.isHuawei()) {
            albumIntent.putExtra("support-multipick-items", true);
            albumIntent.putExtra("return-uris-for-multipick", true);
        } else if (DeviceUtils.isSamsung()) {
            albumIntent.putExtra("multi-pick", true);
        }
        List<ResolveInfo> infos = pm.queryIntentActivities(albumIntent, 0);
        if (infos.size() > 0) {
            // With more than one gallery app the intent is wrapped in a chooser titled from
            // resources; with exactly one app it launches directly.
            if (infos.size() > 1) {
                albumIntent = Intent.createChooser(albumIntent, context.getString(R.string.choose_pic_dialog_title));
            }
            addAction(3, R.string.add_attachment_album, R.drawable.add_attachment_album, this);
        }
        addAction(4, R.string.add_attachment_location,
            R.drawable.add_attachment_location, this);
        addAction(5, R.string.add_attachment_record, R.drawable.add_attachment_record, this);
    }

    /**
     * Reserves a .jpg path in the app's album folder under public DCIM without creating the file.
     * photoFile stays null when DCIM is unavailable or when a plain file at the album path cannot
     * be deleted.
     */
    private void createPhotoFile(Context context) {
        File parentDir = AppRuntime.getExternalStoragePublicDir(Environment.DIRECTORY_DCIM);
        File internalAlbumDir = null;
        if (parentDir != null) {
            internalAlbumDir = new File(parentDir.getAbsolutePath(), context.getString(R.string.app_album));
        }
        if (internalAlbumDir != null) {
            // A plain file sitting at the album path is deleted so that the directory can be
            // created there.
            if (!internalAlbumDir.isFile() || internalAlbumDir.delete()) {
                internalAlbumDir.mkdirs();
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                String dateStr = format.format(date);
                photoFile = new File(internalAlbumDir.getAbsolutePath(), dateStr + ".jpg");
                // seq is increased before it is used, so the first name clash gives <stamp>_2.jpg,
                // then <stamp>_3.jpg, and so on until a name is free.
                int seq = 1;
                while (photoFile.exists()) {
                    seq++;
                    photoFile = new File(internalAlbumDir.getAbsolutePath(), dateStr + "_" + seq + ".jpg");
                }
            }
        }
    }

    @Override
    public void onButtonClick(BaseDialog dialog, int action) {
        if (callback != null) {
            switch (action) {
                case 1:
                    AnalyticsTracker.trackEvent(getContext(), "add_attachment", "add_file");
                    callback.onAttachmentChosen(fileIntent, 1, null);
                    break;

                case 2:
                    AnalyticsTracker.trackEvent(getContext(), "add_attachment", "add_image_by_camera");
                    // The placeholder strings and request codes 2 and 3 let the callback tell
                    // camera and album results apart; the file chooser gets code 1 and no
                    // placeholder.
                    callback.onAttachmentChosen(cameraIntent, 2, "{CA}");
                    break;

                case 3:
                    AnalyticsTracker.trackEvent(getContext(), "add_attachment", "add_album");
                    callback.onAttachmentChosen(albumIntent, 3, "{PI}");
                    break;
                case 4:
                    AnalyticsTracker.trackEvent(getContext(), "add_attachment", "add_location");
                    callback.onLocationRequest();
                    break;
                case 5:
                    AnalyticsTracker.trackEvent(getContext(), "add_attachment", "add_record_voice");
                    callback.onRecordRequest();
                    break;
                case 6:
                    AnalyticsTracker.trackEvent(getContext(), "smime_settings", "from_compose_message");
                    callback.onSmimeSettings();
                    break;
                default:
                    break;
            }
        }
    }
}
