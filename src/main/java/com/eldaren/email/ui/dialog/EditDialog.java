/*
 * Shows a dialog whose body is a single text field, prefilled from setText, typed by setInputType,
 * and read back through getText. Password input types get a layout with PasswordEditWithIcon and
 * use its inner EditText. Single-line fields submit through the keyboard's Done action, which
 * takes the same onPositiveClick path as the positive button.
 */
package com.eldaren.email.ui.dialog;

import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.PasswordEditWithIcon;

public class EditDialog extends BaseDialog {
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private EditText editText;
    private CharSequence text;

    public EditDialog() {
    }

    public EditDialog setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public EditDialog setText(CharSequence text) {
        this.text = text;
        return this;
    }

    /**
     * Returns the field's live Editable. Valid only once createCustomView has run.
     */
    public Editable getText() {
        return editText.getText();
    }

    @Override protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        final View view;
        if (isPasswordInput(inputType)) {//password input
            view = inflater.inflate(R.layout.dialog_edit_pwd, container, false);
            final PasswordEditWithIcon passwordEdit = (PasswordEditWithIcon) ViewUtils.findChildView(view, R.id.password_editor);
            editText = passwordEdit.getEditText();
        } else {
            view = inflater.inflate(R.layout.dialog_edit, container, false);
            editText = (EditText) ViewUtils.findChildView(view, R.id.editor);
        }
        editText.setText(text);
        editText.setInputType(inputType);
        // Multi-line fields keep Enter for new lines, so only single-line ones map Done to the
        // positive action. That action still respects a click interceptor.
        if (!isMultiLine(inputType)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onPositiveClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        // setting selection to the end of the edit text
        editText.setSelection(editText.getText().length());
        // Focus here, together with SOFT_INPUT_STATE_VISIBLE in layoutWindow, brings up the
        // keyboard when the dialog opens.
        editText.requestFocus();
        return view;
    }

    @Override protected int getMaxHeight() {
        return getResources().getDimensionPixelSize(R.dimen.dialog_edit_max_height);
    }

    @Override protected void layoutWindow(Window dialogWindow) {
        super.layoutWindow(dialogWindow);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * True only for the text class with the multi-line flag. Example: TYPE_CLASS_TEXT |
     * TYPE_TEXT_FLAG_MULTI_LINE masks to 0x20001 and matches. TYPE_CLASS_NUMBER with the flag
     * masks to 0x20002 and does not.
     */
    private boolean isMultiLine(int inputType) {
        int masked = (inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        return masked == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    private boolean isPasswordInput(int inputType) {
        // The text password variations count as a password, e.g.
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90).
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }
}
