/*
 * Base for a labelled text-entry row. A subclass supplies the layout, binds its views in
 * initViews, and provides the editor and an optional error indicator. The constructor inflates
 * that layout and lets the subclass bind its views. It then makes a tap anywhere on the row focus
 * the editor, and applies the key, hint, IME and input-type attributes. Most public methods
 * forward to the editor, and error calls reach the indicator only when the subclass provides one.
 * The editor's text is saved and restored through this view's own saved state.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;


public abstract class EditItemBase extends LinearLayout {

    protected TextView keyView;

    public EditItemBase(Context context) {
        this(context, null);
    }

    public EditItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Subclass hooks run from this constructor, so getLayoutId and initViews execute before
        // any field initializers the subclass declares have been assigned.
        inflate(context, getLayoutId(), this);
        keyView = (TextView) findViewById(R.id.key);
        // initViews must leave getEditor returning a live EditText, since every later step of this
        // constructor uses it.
        initViews();
        // The row itself does not take focus, so focus goes to the editor instead.
        setFocusable(false);

        // Layout previews stop here, skipping the editor setup and attribute reading.
        if (isInEditMode()) {
            return;
        }

        final EditText editor = getEditor();
        // Keeps the editor out of the hierarchy's state save; its text is saved by this view's
        // onSaveInstanceState instead, so two rows inflating the same editor id do not restore
        // each other's text.
        editor.setSaveFromParentEnabled(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caret moves to the end only when focus is new, so tapping an editor that
                // already has focus keeps the user's cursor where it was.
                if (!editor.hasFocus()) {
                    editor.setSelection(editor.length());
                }
                editor.requestFocus();
                ViewUtils.focusAndShowKeyboard(editor);
            }
        });

        // Indices below follow the attribute order of the KeyValueEditor styleable: 0 key text, 1
        // key colour, 2 hint, 3 input type, 4 IME options.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyValueEditor);
        CharSequence keyText = a.getText(0);
        if (keyText != null) {
            keyView.setText(keyText);
        }
        // -1 marks an unset colour, in which case the label keeps the colour from its layout.
        int keyTextColor = a.getColor(1, -1);
        if (-1 != keyTextColor) {
            keyView.setTextColor(keyTextColor);
        }
        CharSequence hintText = a.getText(2);
        if (hintText != null) {
            getEditor().setHint(hintText);
        }
        
        int imeOptions = a.getInt(4, 0);
        getEditor().setImeOptions(imeOptions);
        
        // Input type defaults to plain text when the attribute is absent.
        int inputType = a.getInt(3, InputType.TYPE_CLASS_TEXT);
        getEditor().setInputType(inputType);
        // recycle must come after the last read from the array.
        a.recycle();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    public abstract EditText getEditor();

    public abstract TextView getErrorIndicator();

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        EditSavedState editSavedState = new EditSavedState(superState);

        editSavedState.text = getEditor().getText().toString();
        return editSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact EditSavedState is unpacked; any other state, null included, goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(EditSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        EditSavedState saveState = (EditSavedState) state;
        // Superclass state is restored first, then the saved text is put back into the editor.
        super.onRestoreInstanceState(saveState.getSuperState());
        getEditor().setText(saveState.text);
    }

    /**
     * Parcelable state that carries the editor's text alongside the superclass state;
     * writeToParcel and the Parcel constructor must handle the fields in the same order.
     */
    static class EditSavedState extends View.BaseSavedState {
        String text;

        public EditSavedState(Parcel in) {
            super(in);

            text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(text);
        }

        public EditSavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<EditSavedState> CREATOR = new Parcelable.Creator<EditSavedState>() {
            public EditSavedState createFromParcel(Parcel in) {
                return new EditSavedState(in);
            }

            public EditSavedState[] newArray(int size) {
                return new EditSavedState[size];
            }
        };
    }

    public void addTextWatcher(TextWatcher textWatch){
        getEditor().addTextChangedListener(textWatch);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        getEditor().setOnFocusChangeListener(listener);
    }

    public final void setHint(int id) {
        getEditor().setHint(id);
    }

    public final void setKey(int id) {
        keyView.setText(id);
    }

    public final void setKey(String key){
        keyView.setText(key);
    }

    public final void setText(String text) {
        getEditor().setText(text);
    }

    public final CharSequence getText() {
        return getEditor().getText();
    }

    public void setKeyListener(KeyListener inputType){
        getEditor().setKeyListener(inputType);
    }

    public void setError(CharSequence error){
        // Subclasses may return null from getErrorIndicator; error calls then do nothing and
        // getError returns null.
        if(getErrorIndicator() != null) {
            getErrorIndicator().setError(error);
        }
    }

    public CharSequence getError(){
        if(getErrorIndicator() != null) {
            return getErrorIndicator().getError();
        }

        return null;
    }

    public boolean hasErrorFocus(){
        return getErrorIndicator() != null && getErrorIndicator().hasFocus();
    }

    /**
     * Moving focus to the editor takes it away from the indicator; when the indicator is not
     * focused, nothing changes.
     */
    public void focusEditorOnError(){
        if(getErrorIndicator() != null && getErrorIndicator().hasFocus()) {
            getEditor().requestFocus();
        }
    }

    /**
     * The error indicator shows its error popup while it holds focus with an error set.
     */
    public boolean isPopupShowing() {
        return getError() != null && hasErrorFocus();
    }

    /**
     * Hides the popup by the same focus move, so it acts only while the indicator holds focus.
     */
    public void dismissPopup() {
        focusEditorOnError();
    }

    public void setImeOptions(int imeOptions) {
        getEditor().setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        getEditor().setOnEditorActionListener(l);
    }
}
