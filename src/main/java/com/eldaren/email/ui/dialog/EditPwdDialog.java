/*
 * Asks for a password in a dialog whose confirm button is enabled only while the password field
 * reports a valid value. newInstance wraps the caller's callback so that every outcome first
 * copies the field's value into a static password, which getPassword returns. The instance keeps
 * the given password as its initial value, and initView loads it into the field after the validity
 * watcher is attached.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.PasswordEditView;

public class EditPwdDialog extends DialogBase {
    static String password;
    static DialogCallback callback;
    private PasswordEditView passwordView;
    private String initialPassword;
    Button confirmButton;

    public static EditPwdDialog newInstance(
            Context context, Fragment targetFragment,
            final DialogCallback callback, String title, String password,
            boolean cancelable, boolean outsideTouchable){
        EditPwdDialog.callback = callback;
        final EditPwdDialog dialog = new EditPwdDialog();
        // Kept per instance so initView can fill the field even after the static password has
        // changed.
        dialog.initialPassword = password;
        final EditPwdDialog result = (EditPwdDialog) setup(context,
                dialog,
                targetFragment,
                new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        EditPwdDialog.password = dialog.getPasswordText();
                        if(callback != null){
                            callback.onConfirm();
                        }
                    }

                    @Override
                    public void onNegative() {
                        EditPwdDialog.password = dialog.getPasswordText();
                        if(callback != null){
                            callback.onNegative();
                        }
                    }

                    @Override
                    public void onCancel() {
                        EditPwdDialog.password = dialog.getPasswordText();
                        if(callback != null){
                            callback.onCancel();
                        }
                    }
                },
                title, 2130968680, cancelable, outsideTouchable);
        result.setAutoDismiss(false);
        // getPassword() reports the given password until a button is pressed. initView() seeds the
        // field from the instance's initial password.
        EditPwdDialog.password = password;
        return result;
    }

    @Override
    protected void initView(final Context context, View rootView){
        super.initView(dialogContext, rootView);
        TextView titleView = (TextView) UiUtilities.findView(rootView, 2131755410);
        if(titleView != null) {
            if (titleText != null) {
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        passwordView = (PasswordEditView) UiUtilities.findView(rootView, 2131755415);
        confirmButton = (Button) UiUtilities.findView(rootView, 2131755405);
        // Disabled until the watcher reports a valid value, so the confirm button cannot be
        // pressed before the first validity report.
        confirmButton.setEnabled(false);
        passwordView.setValidWatcher(new PasswordEditView.PasswordValidWatcher() {
            @Override
            public void onValid() {
                confirmButton.setEnabled(true);
            }

            @Override
            public void onInvalid() {
                confirmButton.setEnabled(false);
            }
        });
        // Loaded last so that any validity report this triggers reaches the watcher and sets the
        // button to match.
        passwordView.setValue(initialPassword);
    }

    @Override
    protected boolean isTextInputEnabled(){
        return true;
    }

    final String getPasswordText(){
        // Reads the field as it is when the button is pressed, so a cancel also stores whatever
        // was typed.
        return passwordView.getValue();
    }

    public static String getPassword(){
        return password;
    }
}
