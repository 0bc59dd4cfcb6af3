/*
 * Represents an IMAP atom, quoted string or number as a span of the response text. Helpers compare
 * it, read it as an int or a date, or stream its bytes. NIL in any case reads as an empty string.
 * Literal subclasses override getText and openStream to serve bytes held outside the response
 * text.
 */
package com.eldaren.email.imap.elements;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.CharsetUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImapString extends ImapElement {
    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so toDate locks on this shared
     * instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd-MMM-yyyy HH:mm:ss Z", Locale.US);
    static final ImapString EMPTY = new ImapString(0, 0);

    public ImapString(int start, int end) {
        super(start, end);
    }

    public boolean isList() {
        return false;
    }

    @Override
    void setSource(String s) {
        setText(s);
    }

    @Override
    public void release() {
        /* empty for subclasses to override */
    }

    public final boolean isEmpty() {
        return getText().length() == 0;
    }

    public InputStream openStream() {
        return new ByteArrayInputStream(CharsetUtility.toBytes(getText()));
    }

    @Override
    public String getText() {
        String originalString = super.getText();
        // Because NIL maps to "", isEmpty is true for NIL and equalsText("NIL") is false.
        if ("NIL".equalsIgnoreCase(originalString)) {
            return "";
        }
        return originalString;
    }

    public final boolean equalsText(String s) {
        return s != null && getText().equalsIgnoreCase(s);
    }

    public final boolean startsWithIgnoreCase(String s) {
        if (s == null) {
            return false;
        }

        String text = getText();
        return text.length() >= s.length()
                && text.substring(0, s.length()).equalsIgnoreCase(s);
    }

    private boolean numberParsed = false;
    private int number;

    public final boolean isNumber() {
        // Only a successful parse is cached; text that fails is parsed again on each call. "12"
        // gives 12, while "abc" makes isNumber false and intValue 0.
        if (!numberParsed) {
            try {
                number = Integer.parseInt(getText());
                numberParsed = true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }

        return true;
    }

    public final int intValue() {
        if (!isNumber()) {
            return 0;
        }

        return number;
    }

    public final Date toDate() {
        // Empty or NIL text gives null without trying the format.
        if (!isEmpty()) {
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(getText());
                }
            } catch (ParseException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeMail", getText() + " can't be parsed as a date.");
                }
            }
        }

        return null;
    }

}
