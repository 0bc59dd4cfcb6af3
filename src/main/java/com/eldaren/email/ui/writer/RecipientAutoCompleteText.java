package com.eldaren.email.ui.writer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

import com.eldaren.email.utils.common.TextUtilities;

public class RecipientAutoCompleteText extends AutoCompleteTextView {
    public RecipientAutoCompleteText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo info) {
        InputConnection connection = super.onCreateInputConnection(info);
        // Without a real connection it falls back to a dummy BaseInputConnection. Otherwise it
        // wraps the connection to rewrite backspaces.
        return connection == null ? new BaseInputConnection(this, false) : new RecipientAutoCompleteText$1(this, connection, false);
    }

    @Override
    public boolean enoughToFilter() {
        boolean enough = true;
        // Below the usual filter threshold, filtering still runs when the text is a valid address.
        // Empty text never filters.
        if(!super.enoughToFilter()) {
            String text = this.getText().toString();
            if(TextUtils.isEmpty(text) || !TextUtilities.isValidAddress(text)) {
                enough = false;
            }
        }

        return enough;
    }
}
