/*
 * Behaves like PasswordEditView but inflates password_editor_withicon; that layout must still hold
 * the account_password field and account_password_eye button the base constructor looks up.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.eldaren.himail.R;

public class PasswordEditWithIcon extends PasswordEditView {

    public PasswordEditWithIcon(Context context) {
        super(context);
    }

    public PasswordEditWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordEditWithIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from the base constructor, before this class's fields exist, so it returns only a
     * constant.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.password_editor_withicon;
    }
    
}
