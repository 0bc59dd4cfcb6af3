/*
 * Asks whether a message's details should be uploaded as a template, and logs analytics when the
 * dialog is shown and for each button. Confirming starts an UploadTask named by a prefix string
 * plus the subject; if the checkbox is ticked, the prompt setting is also turned off. newInstance
 * is the only place messageDetails is set, and the positive path dereferences it.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.UploadTask;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;

public class UploadTemplateDialog extends InfoDialog implements BaseDialog.DialogClickListener {

    private MessageDetails messageDetails;

    /**
     * The dialog is its own listener for both buttons and for cancel, so every outcome reaches
     * onButtonClick.
     */
    public static UploadTemplateDialog newInstance(Context context, MessageDetails messageDetails) {
        UploadTemplateDialog dialog = new UploadTemplateDialog();
        dialog.messageDetails = messageDetails;
        dialog.setMessageResId(R.string.upload_message)
                .setCheckbox(context.getString(R.string.propose_never), true)
                .setTitleRes(R.string.upload_notice)
                .setPositiveButton(R.string.dialog_positive_label, dialog)
                .setPositiveHighlighted(true)
                .setNegativeButton(R.string.dialog_negative_label, dialog)
                .setCancelListener((BaseDialog.DialogClickListener) dialog);
        return dialog;
    }

    @Override
    public void showInActivity(FragmentActivity activity) {
        AnalyticsTracker.trackEvent(getContext(), "propose_upload_template", "show_dialog");
        super.showInActivity(activity);
    }

    @Override
    public void onButtonClick(BaseDialog dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // A ticked checkbox turns off future prompts through AppSettings before the upload
                // starts.
                if (isCheckboxChecked()) {
                    AnalyticsTracker.trackEvent(getActivity(), "upload_template", "upload_template_confirm_always");
                    AppSettings.getInstance().setPromptUploadTemplate(false);
                } else {
                    AnalyticsTracker.trackEvent(getActivity(), "upload_template", "upload_template_confirm");
                }
                // The task name is the resource prefix directly followed by the subject, with no
                // separator added.
                String prefix = getActivity().getString(R.string.upload_file_description);
                String title = messageDetails.getSubject2();
                new UploadTask(getActivity(), prefix + title, messageDetails)
                        .executeWith(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                AnalyticsTracker.trackEvent(getActivity(), "upload_template", "upload_template_cancel");
                break;
            // The neutral button is recorded with the same cancel event as the negative one.
            case DialogInterface.BUTTON_NEUTRAL:
                AnalyticsTracker.trackEvent(getActivity(), "upload_template", "upload_template_cancel");
                break;
        }
    }

}
