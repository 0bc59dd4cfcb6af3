/*
 * Shows the feedback form: a problem text box, a contact box and a current-email box, plus a label
 * whose first styled range copies an account name when tapped. The host activity supplies the
 * current email and performs the send through UserHelpCallback. Pressing send with a blank contact
 * first asks for confirmation through a dialog. Otherwise, or after "send anyway", submitFeedback
 * shows a spinner and runs host.sendFeedback on a background ActivityTask. On success it shows a
 * toast and finishes the activity; on failure it shows a toast and keeps the form open for another
 * try.
 */
package com.eldaren.email.ui.help;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.LoadingView;

public class UserHelpFragment extends BaseFragment<UserHelpFragment.UserHelpCallback> {
    EditText problemEdit;
    EditText contactEdit;
    LoadingView progressView;
    EditText currentEmailEdit;

    public UserHelpFragment() {
        super();
        className = "USE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_help, container, false);
        TextView problemLabel = ViewUtils.findChildView(view, R.id.help_problem_label);
        problemEdit = ViewUtils.findChildView(view, R.id.help_edit_problem);
        contactEdit = ViewUtils.findChildView(view, R.id.help_edit_contact);
        currentEmailEdit = ViewUtils.findChildView(view, R.id.help_edit_current_email);
        progressView = ViewUtils.findChildView(view, R.id.next_progress);

        // The HTML label is parsed and then given a CopySpan over its first span's range.
        // LinkMovementMethod is needed, or a ClickableSpan never receives taps.
        problemLabel.setText(makeCopyable(Html.fromHtml(getString(R.string.user_help_problem_label))));
        problemLabel.setMovementMethod(new LinkMovementMethod());
        Button send = ViewUtils.findChildView(view, R.id.help_btn_confirm);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only contact such as "   " count as empty, so it
                // still triggers the confirmation dialog.
                if(TextUtils.isEmpty(contactEdit.getText().toString().trim())) {
                    confirmEmptyContact();
                } else {
                    submitFeedback();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentEmail = host.getCurrentEmail();
        currentEmailEdit.setText(host.getCurrentEmail());
        // Focus jumps to the contact box only when the host knows an email; with a null or empty
        // email, focus stays where the layout puts it.
        if(!TextUtils.isEmpty(currentEmail)) {
            contactEdit.requestFocus();
        }
    }

    /**
     * Uses only the first element returned by getSpans and copies its start and end onto a new
     * SpannableString carrying CopySpan, with no flags. If the parsed HTML has no spans, the text
     * is returned unchanged and the label has no copy action.
     */
    private Spanned makeCopyable(Spanned raw){
        Object [] spans = raw.getSpans(0, raw.length(), Object.class);
        if(spans == null || spans.length <= 0) {
            return raw;
        }
        Object span = spans[0];
        int start = raw.getSpanStart(span);
        int end = raw.getSpanEnd(span);
        SpannableString spannableString = new SpannableString(raw);
        spannableString.setSpan(new CopySpan(), start, end, 0);
        return spannableString;
    }

    /**
     * On tap, copies the account-name string resource to the clipboard through the host activity
     * and shows a success toast with an icon.
     */
    private class CopySpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            String officialAccount = getString(R.string.about_wechat_official_account_name);
            ViewUtils.copyToClipboard(activity, officialAccount);
            ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.about_copy);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Leave the span text unstyled.
        }
    }

    /**
     * The spinner is shown before the task starts and hidden only in onActivityPostExecute. If the
     * activity is gone or finishing by then, the method returns early and no view or toast is
     * touched.
     */
    private void submitFeedback() {
        progressView.setSpinning(true);
        progressView.setVisibility(View.VISIBLE);
        ActivityTask<Void, Void, Boolean> task = new ActivityTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return host.sendFeedback(problemEdit.getText().toString(), contactEdit.getText().toString());
            }

            @Override
            protected void onActivityPostExecute(Boolean success) {
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                progressView.setSpinning(false);
                progressView.setVisibility(View.GONE);
                if(success) {
                    ToastManager.show(R.string.user_help_send_success_toast);
                    activity.finish();
                } else {
                    ToastManager.show(R.string.user_help_send_fail_toast);
                }
            }
        };
        task.execute(activity, true);
    }

    /**
     * The positive and neutral buttons return focus to the contact box so the user can fill it in.
     * The negative button sends the feedback with the blank contact. Any other button value is
     * ignored. The same listener is also registered for cancel.
     */
    private void confirmEmptyContact() {
        BaseDialog.DialogClickListener emptyContactListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                    case Dialog.BUTTON_NEUTRAL:
                        contactEdit.requestFocus();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        submitFeedback();
                        break;
                }
            }
        };
        new InfoDialog()
                .setTitleRes(R.string.user_help_empty_contact)
                .setPositiveButton(R.string.dialog_positive_label, emptyContactListener)
                .setNegativeButton(R.string.user_help_send_anyway, emptyContactListener)
                .setCancelListener(emptyContactListener)
                .setCancelOnTouchOutside(true)
                .showInActivity(activity);
    }

    /**
     * Implemented by the host activity. sendFeedback is invoked from a background thread, so it
     * should block until the send finishes and report success as its return value.
     */
    public interface UserHelpCallback {
        public boolean sendFeedback(String problem, String email);
        public String getCurrentEmail();
    }

    public interface UploadUserInfoDelegate {
        String getUserEmail();

        boolean uploadUserInfo(String contactInfo, String questionInfo);
    }
}
