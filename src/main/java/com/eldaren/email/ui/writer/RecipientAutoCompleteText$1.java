package com.eldaren.email.ui.writer;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Turns the editor's single-character delete into real DEL key events, so key listeners see the
 * backspace.
 */
class RecipientAutoCompleteText$1 extends InputConnectionWrapper {
    final RecipientAutoCompleteText view;

    RecipientAutoCompleteText$1(RecipientAutoCompleteText view, InputConnection target, boolean mutable) {
        super(target, mutable);
        this.view = view;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        boolean handled;
        if(beforeLength == 1 && afterLength == 0) {
            // Single backspace: send it as a DEL key down/up pair
            handled = super.sendKeyEvent(new KeyEvent(0, 67)) && super.sendKeyEvent(new KeyEvent(1, 67));
        } else {
            // Multi-character or forward deletes pass through unchanged.
            handled = super.deleteSurroundingText(beforeLength, afterLength);
        }

        return handled;
    }
}
