/*
 * Holds a parenthesized IMAP list as an array of child elements. Its lookups don't return null for
 * bad input: an out-of-range index, a wrong type or an absent name gives the shared EMPTY list or
 * string. Named lookups treat the list as alternating key/value pairs, as in a FETCH item list.
 * setSource passes the response text down to every child so each child can resolve its own span.
 */
package com.eldaren.email.imap.elements;

public class ImapList extends ImapElement {
    /**
     * Shared placeholder with no children; with no source set, its getText is "".
     */
    static final ImapList EMPTY = new ImapList(new ImapElement[0], 0, 0);

    public ImapList(ImapElement[] e, int start, int end) {
        super(start, end);
        elements = e;
    }

    public ImapList getList(int index) {
        if (index < 0 || index >= elements.length)
            return EMPTY;
        if (elements[index] instanceof ImapList)
            return (ImapList) elements[index];
        return EMPTY;
    }

    public ImapString getString(int index) {
        if (index < 0 || index >= elements.length)
            return ImapString.EMPTY;
        if (elements[index] instanceof ImapString)
            return (ImapString) elements[index];
        return ImapString.EMPTY;
    }

    public final ImapElement getElement(int index) {
        // Only the upper bound is checked, so past the end gives null but a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index >= elements.length) {
            return null;
        }
        return elements[index];
    }

    /**
     * Like getListNamed() but returns null instead of an empty list if it can't
     * find the listName
     *
     * @param caseInsensitive
     *            if true, matches names that start with stringName
     */
    final ImapElement findElement(String stringName, boolean caseInsensitive) {
        // Keys sit at even indexes and values at the following odd index. For (UID 7 FLAGS
        // (\Seen)), a lookup of "FLAGS" matches index 2 and returns index 3. The first match wins,
        // and a trailing key with no value is never checked.
        for (int i = 1; i < size(); i += 2) {
            if (matchesAt(i - 1, stringName, caseInsensitive))
                return elements[i];
        }
        return null;
    }

    public final ImapList getListNamed(String listName) {
        return getListNamed(listName, false);
    }

    public final ImapList getListNamed(String listName, boolean caseInsensitive) {
        ImapElement element = findElement(listName, caseInsensitive);
        // Throws ClassCastException if the named value is a string rather than a list.
        return element != null ? (ImapList) element : ImapList.EMPTY;
    }

    public final ImapString getStringNamed(String stringName) {
        return getStringNamed(stringName, false);
    }

    public final ImapString getStringNamed(String stringName,
            boolean caseInsensitive) {
        ImapElement element = findElement(stringName, caseInsensitive);
        return element != null ? (ImapString) element : ImapString.EMPTY;
    }

    public boolean matchesAt(int index, String value) {
        return getString(index).equalsText(value);
    }

    public final boolean matchesAt(int index, String value,
            boolean caseInsensitive) {
        // In the case-insensitive mode this is a prefix test, so "BODY[" matches "BODY[HEADER]".
        return (!caseInsensitive) ? getString(index).equalsText(value) : getString(
                index).startsWithIgnoreCase(value);
    }

    /**
     * Check whether value is not null and in the list. Warning: if value is
     * null, this method always returns false!
     */
    public final boolean containsValue(String value) {
        for (int i = 0; i < size(); i++) {
            if (matchesAt(i, value))
                return true;
        }
        return false;
    }

    public int size() {
        return elements.length;
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

    public boolean isList() {
        return true;
    }

    @Override
    void setSource(String t) {
        setText(t);
        // Must run before any child's getText can return its span.
        for (ImapElement e : elements)
            e.setSource(t);
    }

    @Override
    public void release() {
        for (ImapElement e : elements)
            e.release();
    }

    private final ImapElement[] elements;
}
