/*
 * Subject row of the compose screen: a single-line subject field plus importance and sign
 * indicator icons. The importance icon forwards its taps to the SubjectEditorDelegate. The sign
 * icon enables or disables signing depending on the delegate's current state; in the error state
 * it opens a dialog offering to change settings or turn signing off. update() copies draft state
 * back into the views, and a tap anywhere else on the row, or a focus request on it, goes to the
 * subject field.
 */
package com.eldaren.email.ui.writer.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.writer.ComposeDraft;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.SingleLineEditText;

public class SubjectEditor extends LinearLayout {
    private ImageView importanceIndicator;
    private ImageView signIndicator;
    private SingleLineEditText subjectText;
    private SubjectEditorDelegate delegate;

    public SubjectEditor(Context context) {
        this(context, null);
    }

    public SubjectEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubjectEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The lookups below rely on these ids existing in the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.message_compose_subject_editor, this, true);

        subjectText = (SingleLineEditText) findViewById(R.id.compose_header_subject_text);

        importanceIndicator = (ImageView) findViewById(R.id.message_importance_indicator);
        importanceIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onImportanceClicked();
                }
            }
        });

        signIndicator = (ImageView) findViewById(R.id.message_sign_indicator);
        signIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a delegate there is no state to read, so the tap is ignored.
                if (delegate == null) {
                    return;
                }
                // HIDE_ICON has no case, so a tap in that state does nothing.
                switch (delegate.getSignState()) {
                    case CLOSED:
                        //enable sign
                        AnalyticsTracker.trackEvent(getContext(), "write_encryption_sign", "enable_sign");
                        ToastManager.show(R.string.message_compose_enable_sign);
                        delegate.setSignEnabled(true);
                        break;
                    case ERROR:
                        //dialog
                        showSignErrorDialog();
                        break;
                    case OPENED:
                        //disable sign
                        AnalyticsTracker.trackEvent(getContext(), "write_encryption_sign", "disable_sign");
                        ToastManager.show(R.string.message_compose_disable_sign);
                        delegate.setSignEnabled(false);
                        break;
                }
            }
        });

        // Taps on the row outside its child views focus the subject field and open the keyboard.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subjectText.requestFocus();
                ViewUtils.focusAndShowKeyboard(subjectText);
            }
        });
    }

    /**
     * The negative button disables signing and the positive one asks the delegate to open
     * settings; any other button is ignored. The view's context must be a FragmentActivity for the
     * dialog to be shown.
     */
    private void showSignErrorDialog() {
        AnalyticsTracker.trackEvent(getContext(), "write_encryption_sign", "warning_sign_error");
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (delegate != null) {
                           delegate.setSignEnabled(false);
                        }
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (delegate != null) {
                            delegate.onSignErrorChangeSettings();
                        }
                        break;
                }
            }
        };
        new InfoDialog().setTitleRes(R.string.message_compose_dialog_sign_error)
            .setPositiveButton(R.string.message_compose_dialog_button_change_setting, listener)
            .setNegativeButton(R.string.message_compose_dialog_button_disable_sign, listener).showInActivity((FragmentActivity) getContext());
    }

    /**
     * Any focus request on the row, whatever its direction or rect, is redirected to the subject
     * field.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return subjectText.requestFocus();
    }

    public void update(String subject, int importance, ComposeDraft.SignatureStatus signStatus) {
        setSubject(subject);
        setImportance(importance);
        setSignStatus(signStatus);
    }

    public void setSubject(String subject) {
        // Null or unchanged subjects are skipped, which avoids a setText that would reset the
        // cursor and fire text watchers while the user types.
        if (subject != null && !subject.equals(getSubject())) {
            subjectText.setText(subject);
        }
    }

    public String getSubject() {
        return subjectText.getText().toString();
    }

    public void setImportance(int importance) {
        // Example: 0 shows the low icon, 2 the high icon, and any other value such as 1 hides the
        // indicator.
        switch (importance) {
            case 0:
                importanceIndicator.setImageResource(R.drawable.ic_importance_low);
                importanceIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                importanceIndicator.setImageResource(R.drawable.ic_importance_high);
                importanceIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                importanceIndicator.setVisibility(View.GONE);
                break;
        }
    }

    public void setSignStatus(ComposeDraft.SignatureStatus signStatus) {
        // Made visible first so every state except HIDE_ICON shows an icon; HIDE_ICON hides it
        // afterwards.
        signIndicator.setVisibility(View.VISIBLE);
        switch (signStatus) {
            case CLOSED:
                signIndicator.setImageResource(R.drawable.ic_sign_closed);
                break;
            case ERROR:
                signIndicator.setImageResource(R.drawable.ic_sign_error);
                break;
            case OPENED:
                signIndicator.setImageResource(R.drawable.ic_sign_opened);
                break;
            case HIDE_ICON:
                signIndicator.setVisibility(View.GONE);
                break;
        }
    }

    public void setDelegate(SubjectEditorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Supplies the sign state the indicator click reads, and receives the importance, sign toggle
     * and change-settings actions.
     */
    public interface SubjectEditorDelegate {
        void onImportanceClicked();
        ComposeDraft.SignatureStatus getSignState();
        void onSignErrorChangeSettings();
        void setSignEnabled(boolean enabled);
    }
}
