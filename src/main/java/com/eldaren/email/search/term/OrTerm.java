/*
 * Renders two or more terms as nested prefix OR expressions, since each OR takes exactly two
 * operands, and reports matches only when every sub-term matches.
 */
package com.eldaren.email.search.term;

import com.eldaren.email.imap.ImapSearchTerms.SearchOperator;

public class OrTerm extends SearchTerm {
    private SearchTerm[] terms;

    OrTerm(SearchTerm... terms) {
        super(SearchOperator.OR.name());
        if (terms.length < 2){
            throw new IllegalArgumentException("Or term must contains at least 2 sub terms");
        }
        this.terms = terms;
    }

    @Override
    public void appendTo(StringBuilder builder) {
        int length = terms.length;
        // For A, B, C: i=0 writes "OR A ", i=1 writes "(OR B ", i=2 writes C and one ')', giving
        // OR A (OR B C).
        for (int i = 0; i<length; i++){
            //OR comes first and takes two terms, so further terms nest in parentheses
            if (i == length - 1){
                terms[i].appendTo(builder);
                // length - 2 closes each parenthesis opened for the terms from index 1 to length -
                // 2.
                for (int k = 0; k < length - 2; k++){
                    builder.append(')');
                }
            }else {
                if (i != 0){
                    builder.append('(');
                }
                builder.append(keyword).append(' ');
                terms[i].appendTo(builder);
                builder.append(' ');
            }
        }
    }

    @Override
    public boolean matches() {
        boolean rs = true;
        for (SearchTerm term: terms){
            // & rather than && evaluates matches on every sub-term.
            rs = rs & term.matches();
        }
        return rs;
    }
}
