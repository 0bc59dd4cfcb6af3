/*
 * Password variant of KeyValueEditor. Its layout holds a PasswordEditView whose inner EditText
 * serves as the editor, and an XML attribute decides whether the eye toggle is shown.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

public class KeyPwdEditor extends KeyValueEditor {
    private PasswordEditView passwordView;

    public KeyPwdEditor(Context context) {
        this(context, null);
    }

    public KeyPwdEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reading passwordView right after super returns requires initViews to have assigned it
        // already. The first KeyPwdEditor attribute defaults to false, which hides the eye.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KeyPwdEditor);
        boolean showEye = typedArray.getBoolean(0, false);
        passwordView.setShowEye(showEye);
        typedArray.recycle();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_pwd_edit;

    }

    @Override
    public EditText getEditor() {
        return passwordView.getEditText();
    }

    @Override
    protected void initViews() {
        passwordView = (PasswordEditView) UiUtilities.findView(this, R.id.password_content_edittext);
    }

    public void setShowEye(boolean show){
        passwordView.setShowEye(show);
    }
}
