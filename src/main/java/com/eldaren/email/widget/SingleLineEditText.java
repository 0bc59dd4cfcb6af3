/*
 * An EditText that keeps its content on one line: hardware Enter is swallowed in onKeyDown, and a
 * text watcher rewrites any inserted text that contains a line separator.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SingleLineEditText extends EditText {

    public static final String lineSeparator = System.getProperty("line.separator");

    public SingleLineEditText(Context context) {
        this(context, null);
    }

    public SingleLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the range just inserted, start to start + count, is examined.
                String inputText = s.subSequence(start, start + count).toString();
                if (TextUtils.isEmpty(inputText)) {
                    return;
                }

                // Separators in the inserted part become spaces and whitespace runs there
                // collapse: pasting 'a\nb' between 'x' and 'y' gives 'xa by'. setText re-enters
                // this method, but the new text has no separator, so it stops.
                if (inputText.contains(lineSeparator)) {
                    String newText = s.subSequence(0, start).toString()
                            + inputText.replaceAll(lineSeparator, " ").replaceAll("\\s+", " ")
                            + s.subSequence(start + count, s.length()).toString();
                    setText(newText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow Enter so the text stays on one line
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
