/*
 * Progress dialog that hides the base message view and shows its own message field in the
 * progress_message view when initView runs.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

public class ProgressingDialog extends DialogBase {
    private TextView messageView;
    private String message;
    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);
        TextView baseMessageView = UiUtilities.findView(view, R.id.message);
        baseMessageView.setVisibility(View.GONE);
        messageView = (TextView)UiUtilities.findView(view, R.id.progress_message);
        messageView.setText(message);
    }
}
