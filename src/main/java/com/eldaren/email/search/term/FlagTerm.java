/*
 * Renders a flag criterion as just the flag's enum name with nothing after it; matches always
 * reports true.
 */
package com.eldaren.email.search.term;

import com.eldaren.email.imap.ImapSearchTerms.SearchFlagKey;

public class FlagTerm extends SearchTerm {
    FlagTerm(SearchFlagKey flag) {
        super(flag.name());
    }

    @Override
    public void appendTo(StringBuilder builder) {
        builder.append(keyword);
    }

    @Override
    public boolean matches() {
        return true;
    }
}
