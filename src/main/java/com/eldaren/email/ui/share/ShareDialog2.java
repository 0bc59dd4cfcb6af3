/*
 * Shows a grid dialog offering the share targets for one message and carries out the chosen one.
 * newInstance stores the message and registers the actions, onAttach keeps the context, and a
 * click maps the action id back to a ShareTarget by ordinal. That click hands off to
 * EvernoteShareController or exports the message as an .eml file into the external cache and opens
 * a chooser with a send intent. If any attachment is not loaded yet, a confirmation dialog comes
 * first, and accepting it runs the export again without attachments. Each export failure is logged
 * and reported to the user as the same toast.
 */
package com.eldaren.email.ui.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.eldaren.himail.R;

import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ToastManager;

import java.io.File;

public class ShareDialog2 extends ListDialog implements BaseDialog.DialogClickListener {
    /**
     * Set only in newInstance, so an instance built by the no-argument constructor alone has no
     * message to share.
     */
    private MessageItem message;
    private Context context;

    public static synchronized ShareDialog2 newInstance(MessageItem message) {
        ShareDialog2 dialog = new ShareDialog2();
        dialog.message = message;
        dialog.setTitleRes(R.string.share_title);
        // Registers the two share actions, so the action ids are the ShareTarget ordinals,
        // EVERNOTE first and then OTHER.
        dialog.getLayoutRes();
        return dialog;
    }

    public ShareDialog2() {
        super(ListDialog.ListStyle.GRID);
    }

    private void getLayoutRes() {
        addTarget(ShareTarget.EVERNOTE);
        addTarget(ShareTarget.OTHER);
    }

    private void addTarget(ShareTarget target) {
        // The ordinal is the action id, and onButtonClick turns it back with values()[which], so
        // both sides stay consistent if the enum is reordered.
        addAction(target.ordinal(), target.labelRes, target.iconRes, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the export, the chooser and the toasts; it is null until the dialog is
        // attached, so sharing needs an attached dialog.
        this.context = context;
    }

    @Override
    public void onButtonClick(BaseDialog dialog, int which) {
        // Only grid clicks arrive here, because the unloaded-attachment dialog gets its own
        // listener; an id outside the enum's range would throw ArrayIndexOutOfBoundsException.
        ShareTarget target = ShareTarget.values()[which];
        switch (target) {
            case EVERNOTE:
                AnalyticsTracker.trackEvent(getActivity(), "share_message", "share_message_evernote");
                new EvernoteShareController(context, message).share();
                break;

            case OTHER:
                AnalyticsTracker.trackEvent(getActivity(), "setting_share_to_others", "share_others");
                getItemLayoutRes();
                break;

            default:
                break;
        }
    }

    private void getItemLayoutRes() {
        // The first attempt always asks for attachments, so the unloaded check below always runs
        // before the first export.
        shareEml(true);
    }

    private void shareEml(boolean needAttachment) {
        if (needAttachment) {
            // Ask before sharing without attachments that are not loaded yet
            Iterable<? extends EmailSummary> attaContentSummaries = message.getAttachments();
            // Stops at the first unloaded attachment, so one dialog appears however many are
            // unloaded. Confirming re-runs with false, which skips this loop; negative or cancel
            // does nothing.
            for (EmailSummary content : attaContentSummaries) {
                if (!content.isLoaded()) {
                    showUnloadedDialog(new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                shareEml(false);
                            }
                        }
                    });
                    return;
                }
            }
        }

        // Listed characters become underscores, for example subject "Re: a/b" gives "Re_ a_b.eml";
        // the doubled backslash in the pattern matches a literal backslash.
        String fileName = message.getSubject2().replaceAll("[<>+`|%!~&{}:@#$/\\\\]", "_") + ".eml";
        fileName = AttachmentFiles.trimFileName(fileName);

        final File dir = AppRuntime.getExternalCacheDir(context);
        if (dir == null) {
            showError("Can not get external cache dir");
            return;
        }
        File file = new File(dir, fileName);
        // A file left by an earlier export is removed first, so the existence check after saving
        // reflects only this export.
        if (file.exists() && !file.delete()) {
            showError("Can not delete the file " + file.getName());
            return;
        }
        // The needAttachment flag is passed through, so the run after confirmation asks for an
        // export without attachments.
        boolean success = message.saveAttachment(dir, fileName, needAttachment);

        if (!success) {
            showError("Can not export mail: " + message.getSubject2());
            return;
        }

        // Checked separately from the save result because the chooser needs the file under exactly
        // this name.
        if (!file.exists()) {
            showError("Can not find exported eml file");
            return;
        }

        Uri uri = null;
        try {
            // The provider throws IllegalArgumentException for a file it cannot expose, and the
            // export is then abandoned with the generic toast.
            uri = ShareFileProvider.getUriForFile(context, file);
        } catch (IllegalArgumentException e) {
            showError("Can't not share file: " + file.getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI without its own file access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The id of the message's folder travels as an extra alongside the file.
        intent.putExtra("extra_senderId", message.getFolder().getId2());
        intent.setData(uri);
        intent.setType("application/eml");

        // A chooser with no title is always shown, even if only one app can take the file.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The parameter shadows the message field; its text only goes to the debug log, while the user
     * always sees the export_fail string.
     */
    private void showError(String message) {
        if (message != null) {
            Logger2.d("ShareFile", message);
        }
        ToastManager.show(context.getResources().getString(R.string.export_fail));
    }

    /**
     * Kept so that a second tap while the prompt is showing does not stack another dialog.
     */
    private InfoDialog unloadedDialog;

    private void showUnloadedDialog(BaseDialog.DialogClickListener listener) {
        if (unloadedDialog == null || !unloadedDialog.isShowingDialog()) {
            // One listener serves the positive, negative and cancel paths, and it acts only on
            // BUTTON_POSITIVE.
            unloadedDialog = (InfoDialog) new InfoDialog()
                    .setTitleRes(R.string.share_eml_attachment_unloaded)
                    .setPositiveButton(R.string.share_eml_without_attachment, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener);
            unloadedDialog.showInActivity(getActivity());
        }
    }
}
