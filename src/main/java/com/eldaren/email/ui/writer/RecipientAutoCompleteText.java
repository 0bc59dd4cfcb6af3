/*
 * Auto-complete text field for typing recipients. It changes two things about the base widget.
 * Suggestions are filtered even below the usual character threshold, as long as the text is
 * already a valid address. A single-character backspace from the soft keyboard is also turned into
 * real DEL key events, so key handling on the view sees it.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;

import com.eldaren.email.utils.common.TextUtilities;

public class RecipientAutoCompleteText extends AutoCompleteTextView {
    public RecipientAutoCompleteText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo info) {
        InputConnection connection = super.onCreateInputConnection(info);
        // With no connection from the superclass, a plain non-editor BaseInputConnection is
        // returned, so the DEL translation is only added when a real connection exists.
        return connection == null ? new BaseInputConnection(this, false) : new DeleteKeyInputConnection(this, connection, false);
    }

    @Override
    public boolean enoughToFilter() {
        boolean enough = true;
        if(!super.enoughToFilter()) {
            String text = this.getText().toString();
            if(TextUtils.isEmpty(text) || !TextUtilities.isValidAddress(text)) {
                enough = false;
            }
        }

        return enough;
    }

    /**
     * Input connection wrapper that passes everything through to the target except the case
     * handled below.
     */
    private static class DeleteKeyInputConnection extends InputConnectionWrapper {
        final RecipientAutoCompleteText view;

        DeleteKeyInputConnection(RecipientAutoCompleteText view, InputConnection target, boolean mutable) {
            super(target, mutable);
            this.view = view;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean handled;
            // Only exactly one character before the cursor and none after counts as a backspace.
            // Any other range is deleted as requested.
            if(beforeLength == 1 && afterLength == 0) {
                // Single backspace: send it as a DEL key down/up pair
                handled = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                // Larger or forward deletions go through unchanged, producing no key events.
                handled = super.deleteSurroundingText(beforeLength, afterLength);
            }

            return handled;
        }
    }
}
