/*
 * Dialog warning that no certificate is installed, with a positive button text chosen by the
 * caller and a fixed "don't remind me again" negative button. The content layout holds a check
 * mark inside a container that is hidden unless withDontAskOption is set. Each tap on the
 * container flips the check mark's activated state. After a button click the caller reads
 * isDontAskChecked to learn whether the box was ticked.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.utils.email.UiUtilities;

class EncryptionSignSettingFragment$NoCertificateDialog extends DialogBase {
    ImageView checkBox;
    private boolean withDontAskOption;

    /**
     * The message goes into the dialog params; onCreateContentView shows messageText in the
     * content TextView, or hides that view when it is null.
     */
    static EncryptionSignSettingFragment$NoCertificateDialog create(Context context, String message, String positiveBtn, boolean withDontAskOption) {
        DialogBase.ParamsBuilder builder = new DialogBase.ParamsBuilder(context);
        builder.setCancelable(true)
                .setShowPositiveButton(true)
                .setShowNegativeButton(true)
                .setMessage((CharSequence) message)
                .setContentLayout(R.layout.no_certificate_dialog)
                .setNegativeText(context.getString(R.string.dont_remind_me_again))
                .setPositiveText(positiveBtn);

        return new EncryptionSignSettingFragment$NoCertificateDialog(builder.build(), withDontAskOption);
    }

    private EncryptionSignSettingFragment$NoCertificateDialog(DialogBase.DialogParams params, boolean withDontAskOption) {
        super(params);
        this.withDontAskOption = withDontAskOption;
    }

    @Override
    protected void onCreateContentView(Context context, View view) {
        super.onCreateContentView(context, view);
        this.checkBox = (ImageView) UiUtilities.findView(view, R.id.check_mark);
        // The check mark starts enabled but not activated, so isDontAskChecked returns false until
        // the container is tapped.
        this.checkBox.setEnabled(true);
        this.checkBox.setActivated(false);
        View checkBoxContainer = UiUtilities.findView(view, R.id.check_box_container);
        // With the container gone the box can't be tapped, so isDontAskChecked stays false for
        // dialogs created without the option.
        if (!this.withDontAskOption) {
            checkBoxContainer.setVisibility(View.GONE);
        }

        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state of the ImageView is what stores the checked flag, and each
                // tap inverts it.
                EncryptionSignSettingFragment$NoCertificateDialog.this.checkBox.setActivated(!EncryptionSignSettingFragment$NoCertificateDialog.this.checkBox.isActivated());
            }
        });
        TextView tv = UiUtilities.findView(view, R.id.content);
        if (tv != null) {
            // A null messageText hides the content view instead of leaving an empty line.
            if (this.messageText != null) {
                tv.setText(this.messageText);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

    }

    /**
     * checkBox is only assigned in onCreateContentView, so this must not be called before the
     * content view exists.
     */
    boolean isDontAskChecked() {
        return this.checkBox.isActivated();
    }
}
