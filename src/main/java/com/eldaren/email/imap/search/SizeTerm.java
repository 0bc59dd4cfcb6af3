/*
 * Writes the keyword, a space and the size as a decimal number; always ASCII-only.
 */
package com.eldaren.email.imap.search;

public class SizeTerm extends SearchTerm {

    private int size;

    protected SizeTerm() {
        super(null);
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append(keyword).append(' ').append(size);
    }

    @Override
    public boolean isAsciiOnly () {
        return true;
    }

}
