/*
 * Wraps a password EditText and a show/hide eye button in one LinearLayout. The constructor
 * inflates the layout from getLayoutId, wires focus, key, text and click listeners, and reads the
 * hint and eye setting from styled attributes. The key listener and text watcher share
 * isTextEdited: gaining focus clears it, any text change sets it, and while it is clear a delete
 * key on a hidden password wipes the whole field. Callers learn of empty/non-empty transitions
 * through ValidityListener.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

public class PasswordEditView extends LinearLayout {
    protected View rootView;
    protected EditText passwordEditText;
    protected ImageButton eyeButton;

    /**
     * Wanted eye visibility; the button itself is updated only in afterTextChanged and setShowEye,
     * not in the constructor.
     */
    protected boolean isShowEye = false;
    /**
     * True while the text is shown in plain form; flipped by the eye button.
     */
    protected boolean isShowPassword = false;
    /**
     * False from focus gain until the next text change; while false, a delete key on a hidden
     * password clears the field instead of one character.
     */
    protected boolean isTextEdited = false;

    protected ValidityListener validityListener;

    public PasswordEditView(Context context) {
        this(context, null);
    }


    public PasswordEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getLayoutId is overridable and runs inside this constructor, so a subclass's override
        // must not use its own fields; the layout must contain account_password and
        // account_password_eye.
        rootView = ((LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(), this);
        passwordEditText = (EditText) findViewById(R.id.account_password);
        // Cleared before the validity watcher is added, so this reset fires no listener and leaves
        // isTextEdited false.
        passwordEditText.setText("");
        passwordEditText.setSelection(passwordEditText.getText().length());
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus puts the cursor at the end and re-arms the clear-on-delete behaviour.
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    isTextEdited = false;
                }
            }
        });
        passwordEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A delete on a not yet edited, hidden password clears it completely
                if (keyCode == KeyEvent.KEYCODE_DEL && !isShowPassword) {
                    if (!isTextEdited) {
                        // setText runs afterTextChanged, which sets isTextEdited, so the next
                        // delete removes single characters; returning true consumes the key.
                        passwordEditText.setText("");
                        return true;
                    } 
                }
                return false;
            }
        });

        eyeButton = (ImageButton) findViewById(R.id.account_password_eye);
        passwordEditText.addTextChangedListener(new ValidityTextWatcher());
        eyeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the button's activated state in step with isShowPassword; both start
                // false.
                v.setActivated(!v.isActivated());
                isShowPassword = !isShowPassword;
                setPasswordShow(isShowPassword);
            }
        });

        int showEye;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditView);
        // Index 1 of the styleable gives the hint; a null result keeps the layout's own hint.
        CharSequence hintStr = a.getText(1);
        if (null != hintStr) {
            passwordEditText.setHint(hintStr);
        }

        // Index 0 of the styleable turns the eye on; when absent it defaults to hidden.
        showEye = a.getBoolean(0, false) ?
                View.VISIBLE : View.GONE;
        isShowEye = showEye == View.VISIBLE;
        a.recycle();
    }

    public void setValidWatcher(ValidityListener listener) {
        validityListener = listener;
    }

    protected int getLayoutId() {
        return R.layout.password_editor;
    }

    protected void setPasswordShow(boolean isShow) {
        // Changing the transformation method can move the cursor, so the selection start is saved
        // and restored, then focus is requested so typing continues.
        int start = passwordEditText.getSelectionStart();
        if (isShow) {
            passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        Selection.setSelection(passwordEditText.getText(), start);
        passwordEditText.requestFocus();
    }

    public void setValue(String text) {
        passwordEditText.setText(text);
    }

    public String getValue() {
        return passwordEditText.getText().toString();
    }

    public EditText getEditText() {
        return passwordEditText;
    }

    public void setHint(String hint) {
        passwordEditText.setHint(hint);
    }

    public String getHint() {
        return passwordEditText.getHint().toString();
    }

    public void setShowEye(boolean show){
        isShowEye = show;
        // Visibility is changed only when it differs from the wanted state.
        if(!isShowEye && eyeButton.getVisibility() == View.VISIBLE){
            eyeButton.setVisibility(View.GONE);
        }else if(isShowEye && eyeButton.getVisibility() == View.GONE){
            eyeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares each change with the text captured just before it: '' to 'a' calls onTextNonEmpty,
     * 'a' to 'ab' calls nothing, 'a' to '' calls onTextEmpty.
     */
    private class ValidityTextWatcher implements TextWatcher {

        private String beforeText = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs even without a listener, so any change, including setValue, marks the text
            // edited and reapplies the eye visibility.
            isTextEdited = true;
            eyeButton.setVisibility(isShowEye ? View.VISIBLE : View.GONE);
            if (null == validityListener) {
                return;
            }
            if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(beforeText)) {
                validityListener.onTextEmpty();
            } else if (!TextUtils.isEmpty(s) && TextUtils.isEmpty(beforeText)) {
                validityListener.onTextNonEmpty();
            }
        }
    }

    /**
     * Called only on transitions between empty and non-empty text, not on every edit.
     */
    public interface ValidityListener {
        void onTextNonEmpty();

        void onTextEmpty();
    }
}
