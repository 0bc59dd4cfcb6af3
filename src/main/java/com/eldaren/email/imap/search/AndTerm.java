/*
 * Conjunction of search terms, written as its sub-terms separated by spaces inside parentheses,
 * with no keyword of its own.
 */
package com.eldaren.email.imap.search;

public class AndTerm extends SearchTerm {

    private SearchTerm[] terms;

    AndTerm(SearchTerm... terms) {
        super(null);
        // Fewer than two sub-terms is rejected, so the parentheses always hold at least two.
        if (terms.length < 2) {
            throw new IllegalArgumentException("And term must contains at least 2 sub terms");
        }
        this.terms = terms;
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append('(');
        for (int i = 0, length = terms.length; i < length; ++i) {
            terms[i].appendTo(builder);
            if (i != length - 1) {
                builder.append(' ');
            }
        }
        builder.append(')');
    }

    @Override
    public boolean isAsciiOnly () {
        // True only if every sub-term is ASCII-only.
        boolean ret = true;
        for (SearchTerm term : terms) {
            ret &= term.isAsciiOnly();
        }
        return ret;
    }

}
