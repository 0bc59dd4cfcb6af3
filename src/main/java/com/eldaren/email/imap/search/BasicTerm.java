/*
 * Flag criterion written as just the enum constant's name; always ASCII-only.
 */
package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapSearchTerms;


public class BasicTerm extends SearchTerm {

    BasicTerm(ImapSearchTerms.SearchFlagKey term) {
        super(term.name());
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append(keyword);
    }

    @Override
    public boolean isAsciiOnly () {
        return true;
    }

}
