/*
 * Renders a date criterion as the key's enum name, a space and the date formatted with
 * ImapSearchTerms.DATE_FORMAT; matches always reports true.
 */
package com.eldaren.email.search.term;

import com.eldaren.email.imap.ImapSearchTerms;
import com.eldaren.email.imap.ImapSearchTerms.SearchDateKey;

import java.util.Date;

public class DateTerm extends SearchTerm {
    private Date date;
    DateTerm(SearchDateKey key, Date date) {
        super(key.name());
        this.date = date;
    }

    @Override
    public void appendTo(StringBuilder builder) {
        builder.append(keyword).append(' ').append(ImapSearchTerms.DATE_FORMAT.format(date));
    }

    @Override
    public boolean matches() {
        return true;
    }
}
