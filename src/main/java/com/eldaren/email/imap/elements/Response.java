/*
 * Represents a top-level IMAP server response line as a list whose elements index into the full
 * line text. create classifies the line by its first character: "+" is a continuation, "*" is
 * untagged, and anything else is tagged, with the tag as element 0. The status helpers read
 * element 1, as in "A1 OK done".
 */
package com.eldaren.email.imap.elements;

public class Response extends ImapList {
    static Response create(String text, ImapElement[] elements) {
        Type rType;
        // The text must be non-empty, since charAt(0) throws on "".
        switch (text.charAt(0)) {
            case '+':
                rType = Type.CONTINUATION;
                break;
            case '*':
                rType = Type.UNTAGGED;
                break;
            default:
                rType = Type.TAGGED;
                break;
        }
        return new Response(rType, text, elements);
    }

    public boolean isContinuation() {
        return (type == Type.CONTINUATION);
    }

    public boolean isTagged() {
        return (type == Type.TAGGED);
    }

    public String getTag() {
        return getString(0).getText();
    }

    public boolean isOk() {
        return matchesAt(1, "OK");
    }

    public boolean isNo() {
        return matchesAt(1, "NO");
    }

    public boolean isBad() {
        return matchesAt(1, "BAD");
    }

    public ImapString getMessageText() {
        return getList(2).getString(0);
    }

    @Override
    public String toString() {
        return text.trim();
    }

    private Response(Type type, String s, ImapElement[] elements) {
        // The span covers the whole line, and setSource hands that line to every child so their
        // own spans resolve.
        super(elements, 0, s.length());
        setSource(s);
        this.type = type;
    }

    private Type type;

    enum Type {
        TAGGED,
        UNTAGGED,
        CONTINUATION
    }
}
