package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapConstants;
import com.eldaren.email.imap.ImapConstants$DateTerms;

import java.util.Date;

/**
 * Writes the keyword, a space, then the date in ImapConstants.dateFormat. It is always ASCII-only.
 */
public class DateTerm extends SearchTerm {

    private Date date;

    DateTerm(ImapConstants$DateTerms term, Date date) {
        super(term.name());
        this.date = date;
    }

    @Override
    public void appendTo (StringBuilder builder) {
        builder.append(keyword).append(' ').append(ImapConstants.dateFormat.format(date));
    }

    @Override
    public boolean isAsciiOnly () {
        return true;
    }


}
