/*
 * Constants for building IMAP SEARCH criteria: a date formatter plus enums whose constant names
 * are spelled as the search keywords for flag, header, date and logical terms.
 */
package com.eldaren.email.imap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ImapSearchTerms {
    /**
     * Locale.US keeps month abbreviations in English whatever the device locale, giving a
     * two-digit day, three-letter month and four-digit year joined by hyphens.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

    public static enum SearchFlagKey {
        ALL,
        ANSWERED,
        DELETED,
        DRAFT,
        FLAGGED,
        NEW,
        OLD,
        RECENT,
        SEEN,
        UNANSWERED,
        UNDELETED,
        UNDRAFT,
        UNFLAGGED,
        UNKEYWORD,
        UNSEEN;
    }

    public static enum SearchHeaderKey {
        BCC,
        BODY,
        CC,
        FROM,
        HEADER,
        KEYWORD,
        SUBJECT,
        TEXT,
        TO,
        UID
    }

    public static enum SearchDateKey {
        BEFORE,
        ON,
        SENTBEFORE,
        SENTON,
        SENTSINCE,
        SINCE
    }

    public static enum SearchOperator {
        NOT,
        OR
    }
}
