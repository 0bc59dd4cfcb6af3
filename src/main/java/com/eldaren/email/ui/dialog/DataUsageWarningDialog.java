/*
 * Shows a data-usage warning with a tappable check option and, on confirm, calls
 * Preferences.setPromptPreviewDataUsageEnabled(false) when the option is checked. The check state
 * is the enabled flag of a target view inside CheckViewHolder, flipped by taps on a toggle view.
 * MyDialogCallback reads that state before forwarding confirm, negative and cancel to the caller's
 * callback, which may be null.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.view.View;

import com.eldaren.email.context.Preferences;

import java.util.Objects;
import cn.eldaren.himail.R;

public class DataUsageWarningDialog extends DialogBase {
    CheckViewHolder checkViewHolder;

    public static DataUsageWarningDialog newInstance(Context context,
                                                     DialogCallback callback) {
        final DataUsageWarningDialog dialog = new DataUsageWarningDialog();
        String title = context.getResources().getString(R.string.data_usage_warning_dialog_text_177);
        String content = context.getResources().getString(R.string.data_usage_warning_dialog_text_176);
        // setup receives the wrapping callback rather than the caller's, so the preference update
        // runs ahead of the caller's onConfirm.
        return (DataUsageWarningDialog) setup(context,
                dialog,
                null,
                new MyDialogCallback(Objects.requireNonNull(dialog), callback),
                null,
                R.layout.data_usage_warning_dialog_layout_06f,
                title,
                content);
    }

    @Override
    protected View inflateView(Context context) {
        View rootView = super.inflateView(context);
        this.checkViewHolder = new CheckViewHolder(rootView);
        // Starts every showing unchecked, whatever enabled state the layout gives the target view.
        this.checkViewHolder.setChecked(false);
        return rootView;
    }

    static class CheckViewHolder {
        private View toggleView;
        private View targetView;

        CheckViewHolder(View rootView) {
            this.toggleView = rootView.findViewById(R.id.data_usage_warning_dialog_toggle_view);
            this.targetView = rootView.findViewById(R.id.data_usage_warning_dialog_target_view);
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChecked(!isChecked());
                }
            });
        }

        final void setChecked(boolean checked) {
            // Writes only when the state differs, so setChecked(false) on an already disabled
            // target view does nothing.
            if(isChecked() != checked){
                targetView.setEnabled(checked);
            }
        }

        final boolean isChecked(){
            return targetView.isEnabled();
        }
    }

    static class MyDialogCallback extends DialogCallback {
        final DataUsageWarningDialog dialog;
        private DialogCallback callback;

        MyDialogCallback(DataUsageWarningDialog dialog, DialogCallback callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public void onConfirm() {
            // Reads the holder created in inflateView, so confirm has to come after the view is
            // inflated.
            if(dialog.checkViewHolder.isChecked()){
                Preferences.getInstance().setPromptPreviewDataUsageEnabled(false);
            }

            if(callback != null){
                callback.onConfirm();
            }
        }

        @Override
        public void onNegative() {
            if(callback != null){
                callback.onNegative();
            }
        }

        @Override
        public void onCancel() {
            if(callback != null){
                callback.onCancel();
            }
        }
    }
}
