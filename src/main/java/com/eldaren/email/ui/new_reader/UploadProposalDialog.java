/*
 * Asks the user whether filter candidate messages may be uploaded and offers a checkbox to
 * remember the answer. Confirming starts a background uploadCandidates run. Rejecting marks the
 * shown message's candidates as rejected and records either a never-ask setting or the time of
 * refusal. The neutral choice sets a skip flag read through isSkipped. uploadCandidates can also
 * run by itself with isSilent true: it gathers every candidate that is not yet proposed or
 * rejected, marks each as proposed and hands the batch to ProposeUploadTask.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.DefaultFilterManager;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.ProposeUploadTask;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.textbinding.EntityUtils;
import com.eldaren.email.async.ActivityTask;

import java.util.ArrayList;
import java.util.List;

public class UploadProposalDialog extends InfoDialog implements BaseDialog.DialogClickListener {
    /**
     * Static, so it is shared by all dialogs; once the neutral button sets it, it is never reset
     * in this class.
     */
    private static boolean skipUpload;

    private MessageDetails message;

    public static UploadProposalDialog create(Context context, MessageDetails item) {
        UploadProposalDialog dialog = new UploadProposalDialog();
        dialog.message = item;
        // The dialog is its own listener for both buttons and for cancel.
        dialog.setMessageResId(R.string.propose_upload_message)
                .setCheckbox(context.getString(R.string.propose_never), true)
                .setTitleRes(R.string.propose_upload_notice)
                .setPositiveButton(R.string.dialog_positive_label, dialog)
                .setPositiveHighlighted(true)
                .setNegativeButton(R.string.propose_reject, dialog)
                .setCancelListener((BaseDialog.DialogClickListener) dialog);
        return dialog;
    }

    public static boolean isSkipped() {
        return skipUpload;
    }

    @Override
    public void onButtonClick(BaseDialog dialog, int buttonId) {
        switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
                // A checked box also turns on automatic candidate upload in settings before this
                // upload starts.
                if (isCheckboxChecked()) {
                    AnalyticsTracker.trackEvent(getActivity(), "propose_upload_template", "upload_template_confirm_always");
                    AppSettings.getInstance().setUploadEmailCandidate(true);
                } else {
                    AnalyticsTracker.trackEvent(getActivity(), "propose_upload_template", "upload_template_confirm");
                }

                // The context is captured before the task starts, because the background work
                // passes it to uploadCandidates.
                final Context context = getContext();
                new ActivityTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // isSilent is false, so no auto-upload event is tracked for this
                        // user-confirmed upload.
                        uploadCandidates(context, false);
                        return null;
                    }
                }.execute();

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // A checked box turns off future proposals; otherwise the time of refusal is
                // stored. Both paths still reject this message's candidates.
                if (isCheckboxChecked()) {
                    AnalyticsTracker.trackEvent(getActivity(), "propose_upload_template", "upload_template_reject_never");
                    AppSettings.getInstance().setPromoteEmailCandidate(false);
                } else {
                    AnalyticsTracker.trackEvent(getActivity(), "propose_upload_template", "upload_template_reject");
                    AppSettings.getInstance().setPromoteEmailLastTime(System.currentTimeMillis());
                }

                rejectCandidates();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                AnalyticsTracker.trackEvent(getActivity(), "propose_upload_template", "upload_template_cancel");
                skipUpload = true;
                break;
        }
    }

    @Override
    public void showInActivity(FragmentActivity manager) {
        AnalyticsTracker.trackEvent(manager, "propose_upload_template", "show_dialog");
        super.showInActivity(manager);
    }

    private void rejectCandidates() {
        List<MessageItem> items = null;
        try {
            // When getMessages throws IllegalArgumentException, items stays null and nothing is
            // rejected.
            items = EntityUtils.getMessages(this.message);
        } catch (IllegalArgumentException e) {}

        if (null != items) {
            for (MessageItem item : items) {
                // The state changes only when the item has both the candidate tag and
                // CandidateInformation.
                if (item.getFilterTag() == FilterTag.CANDIDATE && item.getInformation() instanceof CandidateInformation) {
                    DefaultFilterManager.getDefault().setCandidateState(item, CandidateInformation.CandidateState.REJECTED);
                }
            }
        }
    }

    /**
     * Synchronized on the class, so a dialog-started run and a silent run cannot interleave and
     * collect the same candidate twice.
     */
    public static synchronized void uploadCandidates(Context context, boolean isSilent) {
        List<MessageItem> list = new ArrayList<MessageItem>();
        for (MessageItem message : MailStore.getInstance().getAllMessages()) {
            if (message.getFilterTag() != FilterTag.CANDIDATE) { continue; }

            EmailInformation information = message.getInformation();
            if (information instanceof CandidateInformation) {
                CandidateInformation.CandidateState state = ((CandidateInformation) information).getState();
                // Proposed and rejected candidates are skipped, so each candidate is collected
                // once. Candidate-tagged messages without CandidateInformation are skipped as
                // well.
                if (state == CandidateInformation.CandidateState.PROPOSED || state == CandidateInformation.CandidateState.REJECTED) { continue; }
                if (Logger2.isDebugEnabled) {
                    Logger2.info(Logger2.LogCategory.FILTER, "upload message : %s", message.getSubject2());
                }

                list.add(message);
                // Marked as proposed while collecting, before the upload task runs, so a later
                // call skips these messages whatever the task's result.
                DefaultFilterManager.getDefault().setCandidateState(message, CandidateInformation.CandidateState.PROPOSED);
            }
        }

        // When no message qualifies, nothing is tracked or uploaded.
        if (list.size() > 0) {
            if (Logger2.isDebugEnabled) {
                Logger2.info(Logger2.LogCategory.FILTER, "upload size >>> %s", list.size());
            }
            if (isSilent) {
                AnalyticsTracker.trackEvent(context, "propose_upload_template", "upload_template_auto");
            }
            new ProposeUploadTask(context, isSilent, list).executeWith(true);
        }
    }
}
