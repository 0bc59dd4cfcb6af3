/*
 * Disjunction that writes its sub-terms as nested two-operand OR expressions; at least two are
 * required.
 */
package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapSearchTerms;


public class OrTerm extends SearchTerm {
    
    private SearchTerm[] terms;

    OrTerm(SearchTerm... terms) {
        super(ImapSearchTerms.SearchOperator.OR.name());
        if (terms.length < 2) {
            throw new IllegalArgumentException("Or term must contains at least 2 sub terms");
        }
        this.terms = terms;
    }

    @Override
    public void appendTo (StringBuilder builder) {
        // Each term except the last opens an OR, which gets a parenthesis from the second term on;
        // the last term closes length minus 2 parentheses. For A, B, C this gives "OR A (OR B C)",
        // and for A, B just "OR A B".
        for (int i = 0, length = terms.length; i < length; ++i) {
            if (i == length - 1) {
                terms[i].appendTo(builder);
                for (int j = 0; j < length - 2; ++j) {
                    builder.append(')');
                }
            } else {
                if (i != 0) {
                    builder.append('(');
                }
                builder.append(keyword).append(' ');
                terms[i].appendTo(builder);
                builder.append(' ');
            }
        }
    }

    @Override
    public boolean isAsciiOnly () {
        boolean ret = true;
        for (SearchTerm term : terms) {
            ret &= term.isAsciiOnly();
        }
        return ret;
    }

}
