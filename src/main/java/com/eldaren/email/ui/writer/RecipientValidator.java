package com.eldaren.email.ui.writer;

import android.widget.AutoCompleteTextView;

import com.eldaren.email.mime.EmailAddress;

/**
* Accepts the text of the recipient box only if it parses as at least
* one EmailAddress; otherwise the text is cleared.
*/
class RecipientValidator implements AutoCompleteTextView.Validator {

    @Override
    public boolean isValid(CharSequence text) {
        EmailAddress[] parsedAddresses = EmailAddress.parseLenient(text.toString(), true);
        // Zero parsed addresses marks the text invalid, and AutoCompleteTextView then replaces it
        // with fixText's result.
        return (parsedAddresses.length > 0);
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }
}
