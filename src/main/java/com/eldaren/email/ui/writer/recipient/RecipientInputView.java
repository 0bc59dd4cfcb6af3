/*
 * Autocomplete field for typing a recipient. It turns the soft keyboard's one-character backward
 * delete into DEL key events, and it allows filtering for address-like text that is shorter than
 * the usual threshold.
 */
package com.eldaren.email.ui.writer.recipient;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;

import com.eldaren.email.helper.AddressUtils;

public class RecipientInputView extends AutoCompleteTextView {
    public RecipientInputView(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // When the superclass gives no editor connection, a basic non-editor connection is
        // returned instead of null.
        if(connection == null){
            return new BaseInputConnection(this, false);
        }

        return new InputConnectionWrapper(connection, false){
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A single backward delete is sent as DEL key down/up events.
                if (beforeLength == 1 && afterLength == 0) {
                    // The up event is sent only if the down event was accepted, and the result is
                    // true only when both succeed.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                           && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } else {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }
            }
        };
    }

    @Override
    public boolean enoughToFilter() {
        if (super.enoughToFilter()) {
            return true;
        } else {
            // Below the threshold, filtering still starts when the whole text looks like an
            // address.
            String currentText = getText().toString();
            return !TextUtils.isEmpty(currentText) && AddressUtils.isAddressLike(currentText);
        }
    }
}
