/*
 * Autocomplete validator that accepts text when lenient parsing finds at least one email address.
 */
package com.eldaren.email.ui.writer;

import android.widget.AutoCompleteTextView;

import com.eldaren.email.mime.EmailAddress;

class EmailAddressValidator implements AutoCompleteTextView.Validator {
    @Override
    public boolean isValid(CharSequence text) {
        return EmailAddress.parseLenient(text.toString(), true).length > 0;
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Invalid text is replaced with an empty string, so the field's content is cleared rather
        // than corrected.
        return "";
    }
}
