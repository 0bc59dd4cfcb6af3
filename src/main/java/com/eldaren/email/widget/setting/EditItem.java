/*
 * Implements an inline-editable setting row that swaps between a read-only value text and an
 * EditText. Tapping the row or focusing the editor reveals the editor with the current value.
 * Losing focus, including through any editor action, writes the text back through setValue, hides
 * the editor and keyboard, and notifies the listener only if the editor's text changed after focus
 * was gained. An optional suffix is kept at the end of the value and stripped by getValue, while a
 * value equal to the hint gets no suffix.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import cn.eldaren.himail.R;

public class EditItem extends LinearLayout {
    private View rootView;
    private TextView nameView;
    private EditText editor;
    private TextView valueTextView;
    private String suffixText;
    private Context context;
    private String hint;
    private NoOpSettingListener changeListener;
    /**
     * Set by the text watcher on every edit and cleared when focus is gained, so it tells whether
     * the text changed during one editing session.
     */
    private boolean textChanged;

    public EditItem(Context context) {
        this(context, null);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textChanged = false;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.setting_item_edit, this);
        nameView = (TextView) rootView.findViewById(R.id.name);
        editor = (EditText) rootView.findViewById(R.id.value);
        valueTextView = (TextView) rootView.findViewById(R.id.valueText);

        // Index 0 gives the name, 2 the starting value for both views and 3 the hint; this
        // starting value gets no suffix.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
        try {
            nameView.setText(array.getString(0));
            editor.setText(array.getString(2));
            valueTextView.setText(array.getString(2));
            hint = array.getString(3);
            valueTextView.setHint(hint);
        } finally {
            array.recycle();
        }

        // Added after the constructor's setText, so that text does not count as a change.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textChanged = true;
            }
        });

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the editor is hidden; requestFocus then runs the focus handler,
                // which adjusts the text and cursor again.
                if (editor.getVisibility() != View.VISIBLE) {
                    editor.setVisibility(View.VISIBLE);
                    editor.setText(valueTextView.getText());
                    editor.setGravity(Gravity.RIGHT);
                    editor.requestFocus();
                    editor.setSelection(editor.length());
                }
            }
        });

        editor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (focused) {
                    editor.setVisibility(View.VISIBLE);
                    CharSequence text = valueTextView.getText();
                    // An empty value or one equal to the hint (ignoring case) is replaced by the
                    // bare suffix; with no suffix set, the editor ends up empty.
                    if (TextUtils.isEmpty(text) || hint != null && hint.equalsIgnoreCase(text.toString())) {
                        text = suffixText;
                    }

                    editor.setText(text);
                    valueTextView.setVisibility(View.GONE);

                    // Place the cursor before the suffix, if there is one
                    int selectionPosition = editor.getText().length();
                    // With suffix "abc" and text "5abc", the cursor goes to 1, just before the
                    // suffix.
                    if (suffixText != null && text.toString().endsWith(suffixText)) {
                        selectionPosition -= suffixText.length();
                    }
                    final int selection = selectionPosition;
                    editor.post(new Runnable() {
                        @Override
                        public void run() {
                            editor.setSelection(selection);
                        }
                    });
                    imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                    // Cleared only after the setText above, because that call itself fires the
                    // text watcher.
                    textChanged = false;
                } else {
                    valueTextView.setVisibility(View.VISIBLE);
                    // Read before setValue, whose setText sets textChanged again and would make
                    // every blur look like an edit.
                    boolean changed = textChanged;
                    setValue(editor.getText().toString());
                    editor.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(editor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    if (changed && changeListener != null) {
                        changeListener.onChanged(EditItem.this);
                    }
                }

                setActivated(focused);
            }
        });
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's done key, ends editing by clearing
                // focus, which runs the focus-lost branch; returning true consumes the action.
                setActivated(false);
                editor.clearFocus();
                return true;
            }
        });
    }

    /**
     * Strips one trailing suffix from the editor text: with suffix "abc", "5abc" returns "5" and
     * "5" stays "5".
     */
    public String getValue() {
        String text = editor.getEditableText().toString();
        if (suffixText != null && text.endsWith(suffixText)) {
            return text.substring(0, text.length() - suffixText.length());
        }
        return text;
    }

    /**
     * Null becomes empty, and any value other than the hint gets the suffix, so with suffix "abc"
     * an empty value becomes "abc".
     */
    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        if (!value.equalsIgnoreCase(hint)) {
            value = appendSuffix(value);
        }
        editor.setText(value);
        valueTextView.setText(value);
    }

    public void setOnSettingItemChangeListener(NoOpSettingListener listener) {
        changeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        nameView.setEnabled(enabled);
        editor.setEnabled(enabled);
        // Focusability follows the enabled state so a disabled row cannot start editing through
        // focus.
        editor.setFocusable(enabled);

        valueTextView.setEnabled(enabled);
    }

    public EditText getEditor() {
        return editor;
    }

    /**
     * Used by the next setValue or focus change; text already shown is not updated.
     */
    public void setSuffixText(String suffix) {
        suffixText = suffix;
    }

    /**
     * Appends the suffix to the value, completing a partially typed suffix if the value
     * already ends with the start of it.
     */
    private String appendSuffix(String value) {
        // With suffix "abc": "xab" matches prefix "ab" at i=1 and gains "c"; "xa" matches "a" at
        // i=2 and gains "bc"; "x" matches nothing and gains "abc". Longer prefixes are tried
        // first.
        if (suffixText != null) {
            if (TextUtils.isEmpty(value)) {
                value = suffixText;
            } else if (!value.endsWith(suffixText)) {
                boolean appended = false;
                for (int i = 1; i < suffixText.length(); i++) {
                    if (value.endsWith(suffixText.substring(0, suffixText.length() - i))) {
                        value = value + suffixText.substring(suffixText.length() - i);
                        appended = true;
                        break;
                    }
                }

                if (!appended) {
                    value = value + suffixText;
                }
            }
        }

        return value;
    }
}
