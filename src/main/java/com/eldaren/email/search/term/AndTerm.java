/*
 * Joins two or more search terms with single spaces inside one pair of parentheses, and reports
 * matches only when every sub-term matches.
 */
package com.eldaren.email.search.term;

public class AndTerm extends SearchTerm {
    private SearchTerm[] terms;

    AndTerm(SearchTerm... terms) {
        // No keyword is needed because appendTo writes only the sub-terms: A and B become (A B).
        super(null);
        if (terms.length < 2){
            throw new IllegalArgumentException("And term must contains at least 2 sub terms");
        }
        this.terms = terms;
    }

    @Override
    public void appendTo(StringBuilder builder) {
        int length = terms.length;
        builder.append('(');
        for (int i = 0; i<length; i++){
            terms[i].appendTo(builder);
            if (i != length -1){
                builder.append(' ');
            }
        }
        builder.append(')');
    }

    @Override
    public boolean matches() {
        boolean rs = true;
        for (SearchTerm term: terms){
            // The non-short-circuit & still calls matches on every sub-term after one has returned
            // false.
            rs = rs & term.matches();
        }
        return rs;
    }
}
