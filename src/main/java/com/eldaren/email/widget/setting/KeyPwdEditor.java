/*
 * Supplies an EditItemBase row built around a PasswordEditView, exposing that view's inner
 * EditText as the editor together with a selectable error text. The boolean at index 0 of the
 * KeyPwdEditor styleable, false by default, is passed to setShowEye, which callers can also change
 * later.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import cn.eldaren.himail.R;

import com.eldaren.email.widget.PasswordEditView;

public class KeyPwdEditor extends EditItemBase {
    private PasswordEditView passwordEditor;
    private TextView errorIndicator;

    public KeyPwdEditor(Context context) {
        this(context, null);
    }

    public KeyPwdEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KeyPwdEditor);
        boolean showEye = ta.getBoolean(0, false);
        // Requires initViews to have assigned passwordEditor before this point, or this call
        // throws.
        passwordEditor.setShowEye(showEye);
        ta.recycle();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.key_pwd_editor;
    }

    @Override
    public EditText getEditor() {
        // Returns the EditText inside the password view rather than the composite view, so the
        // base class works with a plain EditText.
        return passwordEditor.getEditText();
    }

    @Override
    public TextView getErrorIndicator() {
        return errorIndicator;
    }

    @Override
    protected void initViews() {
        passwordEditor = (PasswordEditView) findViewById(R.id.password_editor);
        errorIndicator = (TextView) findViewById(R.id.errorIndicator);
        // The error view is optional; when present, a press focuses it and is consumed, and other
        // touch events fall through to its default handling.
        if(null != errorIndicator){
            errorIndicator.setTextIsSelectable(true);
            errorIndicator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        errorIndicator.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setShowEye(boolean show) {
        passwordEditor.setShowEye(show);
    }
}
