/*
 * Builds the list dialog of ways to add something to a message being composed: a file chooser,
 * camera capture, a gallery pick, a location, a voice recording and an entry that opens S/MIME
 * settings. The dialog is created by show(), which calls initDialog and then prepareImageFile.
 * createAdapter decides which rows appear, and it offers the camera row only if imageFile is
 * already set when it runs. A tap in onItemClick maps the row back to its title id. It then passes
 * either an intent with a request code and tag to AddCallback, or calls one of the callback's
 * direct methods.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;

import com.eldaren.email.api.model.AttachmentConstants;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.AbsChannelsDialog;
import com.eldaren.email.ui.dialog.AbsChannelsDialog$DialogAdapter;
import com.eldaren.email.ui.dialog.AbsChannelsDialog$DialogAdapter$Item;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.widget.filechooser.FileChooserActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddAttachmentDialog extends AbsChannelsDialog{
    /**
     * When this is null, onItemClick ignores taps entirely and does not dismiss the dialog.
     */
    private AddCallback callback;

    private Intent fileIntent;
    private Intent cameraIntent;
    private Intent albumIntent;
    /**
     * Camera output target, created lazily by prepareImageFile and reused on later calls, so one
     * dialog never hands out two different files.
     */
    private File imageFile;
    private AbsChannelsDialog$DialogAdapter adapter;

    public AddAttachmentDialog(AddCallback callback) {
        this.callback = callback;
    }

    /**
     * Synchronized on the class, so concurrent show calls build dialogs one at a time;
     * prepareImageFile runs only after initDialog has returned.
     */
    public static synchronized AddAttachmentDialog show(Context context, AddCallback callback) {
        AddAttachmentDialog dialog = new AddAttachmentDialog(callback);
        initDialog(context, dialog, 2131296464);
        dialog.prepareImageFile();
        return dialog;
    }

    @Override
    protected AbsChannelsDialog$DialogAdapter createAdapter() {
        adapter = new AbsChannelsDialog$DialogAdapter(context);
        final PackageManager pm = context.getPackageManager();
        fileIntent = FileChooserActivity.createIntent(context, AttachmentConstants.MIME_TYPES[0]);

        // The first argument of each addItem call is the value onItemClick later compares with
        // getTitleId, so the two lists of ids must stay in step.
        adapter.addItem(2131296450, 2130837613);

        if (imageFile != null) {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (UIEnvironmentUtils.supportsNougat()) {
                uri = FileProvider.getUriForFile(context, AttachmentUtilities.FILE_PROVIDER_AUTHORITY, imageFile);
            } else {
                uri = Uri.fromFile(imageFile);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The row is added only if some activity can handle the capture intent, since starting
            // an unresolvable intent throws ActivityNotFoundException.
            List<ResolveInfo> list = pm.queryIntentActivities(cameraIntent, 0);
            if (!list.isEmpty()) {
                adapter.addItem(2131296449, 2130837612);
            }
        }

        albumIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        albumIntent.setType("image/*");
        albumIntent = Intent.createChooser(albumIntent, context.getString(2131296547));
        // The query is made on the chooser wrapper, not on the plain ACTION_PICK intent.
        List<ResolveInfo> list = pm.queryIntentActivities(albumIntent, 0);
        if (!list.isEmpty()) {
            adapter.addItem(2131296448, 2130837611);
        }

        adapter.addItem(2131296451, 2130837614);
        adapter.addItem(2131296452, 2130837615);
        adapter.addItem(2131296453, 2130837616);
        return adapter;
    }

    /**
     * Returns null, leaving imageFile unset, when the DCIM directory is unavailable or a plain
     * file occupies the folder path and cannot be deleted. The name is a yyMMddHHmmss stamp; on a
     * clash the suffix starts at _2 because i is incremented before use, giving stamp.jpg, then
     * stamp_2.jpg, then stamp_3.jpg.
     */
    public File prepareImageFile(){
        if(imageFile == null){
            File dcimDir = UIEnvironmentUtils.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if(dcimDir == null) return null;
            File attachmentDir = new File(dcimDir.getAbsolutePath(), context.getString(2131296460));
            if(attachmentDir.isFile() && !attachmentDir.delete()){
                return null;
            }
            // The return value of mkdirs is not checked; an existing directory makes it return
            // false harmlessly.
            attachmentDir.mkdirs();

            Date now = new Date(System.currentTimeMillis());
            String timeString = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(now);
            imageFile = new File(attachmentDir.getAbsolutePath(), timeString + ".jpg");
            int i = 1;
            while (imageFile.exists()) {
                ++i;
                imageFile = new File(attachmentDir.getAbsolutePath(), timeString + "_" + i + ".jpg");
            }
        }
        return imageFile;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(callback != null){
            int itemId = ((AbsChannelsDialog$DialogAdapter$Item)adapter.getItem(position)).getTitleId();
            if (itemId == 2131296450) {
                UmengStatistics.trackEvent(context, "add_attachment", "add_file");
                callback.onIntentSelected(fileIntent, 1, null);
            } else if (itemId == 2131296449) {
                UmengStatistics.trackEvent(context, "add_attachment", "add_image_by_camera");
                // Camera results use request code 3 with tag "{CA}", album picks use 4 with
                // "{PI}", and the file chooser uses 1 with no tag; the receiver tells the results
                // apart by these codes.
                callback.onIntentSelected(cameraIntent, 3, "{CA}");
            } else if (itemId == 2131296448) {
                UmengStatistics.trackEvent(context, "add_attachment", "add_album");
                callback.onIntentSelected(albumIntent, 4, "{PI}");
            } else if (itemId == 2131296451) {
                UmengStatistics.trackEvent(context, "add_attachment", "add_location");
                callback.onAddLocation();
            } else if (itemId == 2131296452) {
                UmengStatistics.trackEvent(context, "add_attachment", "add_record_voice");
                callback.onRecordVoice();
            } else if (itemId == 2131296453) {
                UmengStatistics.trackEvent(context, "smime_settings", "from_compose_message");
                callback.openSmimeSettings();
            }
            // Every recognised or unrecognised row closes the dialog once the callback has been
            // given the chance to act.
            dismiss();
        }
    }

    public interface AddCallback {
        void onIntentSelected(Intent intent, int requestCode, String tag);
        void onRecordVoice();
        void openSmimeSettings();
        void onAddLocation();
    }
}
