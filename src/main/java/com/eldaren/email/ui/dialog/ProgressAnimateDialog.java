/*
 * Progress dialog whose message can be set before or after its view exists. setMessage stores the
 * text and also updates the view once initView has bound it, and initView hides the base message
 * view so the stored text appears in the progress_message view instead.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

public class ProgressAnimateDialog extends DialogBase {
    private TextView messageView;
    private TextView progressView;
    private String message;
    private ViewFlipper flipper;

    /**
     * Cancelled by back and by the negative button, not by touching outside.
     */
    public static ProgressAnimateDialog create(Context context, Fragment target, DialogCallback callback) {
        // The true/false pair matches the note above: cancellable by back, not by an outside
        // touch.
        return setup(context, new ProgressAnimateDialog(), target, callback, null, R.layout.progress_animate_dialog, true, false);
    }

    /**
     * Before initView runs messageView is null, so only the field changes and initView applies the
     * text later.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);
        TextView baseMessageView = UiUtilities.findView(view, R.id.message);
        baseMessageView.setVisibility(View.GONE);
        flipper = (ViewFlipper) UiUtilities.findView(view, R.id.progress_flipper);
        messageView = (TextView)UiUtilities.findView(view, R.id.progress_message);
        messageView.setText(message);
        progressView = (TextView)UiUtilities.findView(view, R.id.progress_text);
    }
}
