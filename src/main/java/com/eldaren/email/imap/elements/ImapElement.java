/*
 * Base class for parsed IMAP tokens: each element keeps a start/end span into the shared response
 * text and cuts out its substring on demand.
 */
package com.eldaren.email.imap.elements;

public abstract class ImapElement {
    protected final int start;
    protected final int end;
    protected String text;

    public ImapElement(int start, int end) {
        this.start = start;
        this.end = end;
    }

    void setText(String t) {
        text = t;
    }

    public String getText() {
        // Returns "" instead of throwing when no source text has been set or the span lies outside
        // it.
        if (text != null && start >= 0 && end <= text.length()) {
            return text.substring(start, end);
        } else {
            return "";
        }
    }

    abstract void setSource(String source);

    public abstract boolean isList();

    public abstract void release();
}
