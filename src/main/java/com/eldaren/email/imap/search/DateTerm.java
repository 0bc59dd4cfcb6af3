package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapSearchTerms;


import java.util.Date;

/**
 * Writes the keyword, a space, then the date in ImapSearchTerms.DATE_FORMAT. It is always ASCII-only.
 */
public class DateTerm extends SearchTerm {

    private Date date;

    DateTerm(ImapSearchTerms.SearchDateKey term, Date date) {
        super(term.name());
        this.date = date;
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append(keyword).append(' ').append(ImapSearchTerms.DATE_FORMAT.format(date));
    }

    @Override
    public boolean isAsciiOnly () {
        return true;
    }


}
