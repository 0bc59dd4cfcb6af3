/*
 * Shows an editable field prefilled with given styled text and, whichever way the dialog closes,
 * copies the edited text into a static field before forwarding the outcome to the caller's
 * callback. newInstance wraps the callback and seeds the static text. initView loads that text
 * into the field with the cursor at its end. Callers read the result through getText once their
 * callback runs.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldaren.email.utils.email.UiUtilities;
import cn.eldaren.himail.R;

public class EditActionDialogFragment extends DialogBase {
    static Spanned text;
    static DialogCallback callback;
    private EditText editText;

    public static EditActionDialogFragment newInstance(
            Context context,
            Fragment targetFragment,
            DialogCallback callback,
            String title,
            Spanned text,
            boolean cancelable,
            boolean outsideTouchable) {
        EditActionDialogFragment.callback = callback;
        // The wrapper forwards to this local copy, not the static field, so a later newInstance
        // that overwrites the static callback does not redirect this dialog's events.
        final DialogCallback caller = callback;
        final EditActionDialogFragment dialog = new EditActionDialogFragment();
        final EditActionDialogFragment result = (EditActionDialogFragment) setup(context,
                dialog,
                targetFragment,
                new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        EditActionDialogFragment.text = dialog.getEditedText();
                        if (caller != null) {
                            caller.onConfirm();
                        }
                    }

                    @Override
                    public void onNegative() {
                        EditActionDialogFragment.text = dialog.getEditedText();
                        if (caller != null) {
                            caller.onNegative();
                        }
                    }

                    @Override
                    public void onCancel() {
                        EditActionDialogFragment.text = dialog.getEditedText();
                        if (caller != null) {
                            caller.onCancel();
                        }
                    }
                },
                title, R.layout.edit_action_dialog_fragment_layout_067, cancelable, outsideTouchable);
        // Set after setup so getText returns the original text until a button or cancel replaces
        // it with the edited one.
        EditActionDialogFragment.text = text;
        return result;
    }

    @Override
    protected void initView(final Context context, View rootView){
        super.initView(dialogContext, rootView);
        TextView titleView = UiUtilities.findView(rootView, R.id.edit_action_dialog_fragment_title_view);
        if(titleView != null) {
            // A null title hides the title view instead of showing empty text.
            if(titleText != null) {
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        editText = (EditText) UiUtilities.findView(rootView, R.id.edit_action_dialog_fragment_edit_text);
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected boolean isTextInputEnabled(){
        return true;
    }

    final Spanned getEditedText(){
        // Copies the field's contents together with their spans, so the stored result does not
        // change if the field is edited afterwards.
        return new SpannableString(editText.getText());
    }

    public static Spanned getText(){
        return text;
    }
}
