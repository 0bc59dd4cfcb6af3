/*
 * Writes the keyword, a space and the wrapped term; ASCII-only status follows that term.
 */
package com.eldaren.email.imap.search;

public class NotTerm extends SearchTerm {

    private SearchTerm term;

    protected NotTerm() {
        super(null);
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append(keyword).append(' ');
        term.appendTo(builder);
    }

    @Override
    public boolean isAsciiOnly () {
        return term.isAsciiOnly();
    }

}
