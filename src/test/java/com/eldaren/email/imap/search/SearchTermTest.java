/*
 * Checks the IMAP SEARCH text that SearchTerm.Builder produces: quoting, nested OR pairs,
 * parenthesised AND groups inside an OR, literals for non-ASCII values and the day-month-year date
 * form.
 */
package com.eldaren.email.imap.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldaren.email.imap.ImapSearchTerms;
import java.util.GregorianCalendar;
import org.junit.Test;

public class SearchTermTest {
    private final SearchTerm.Builder builder = SearchTerm.newBuilder();

    @Test
    public void anyFieldNestsOrTermsAndEscapesQuotes() {
        // anyField chains five keys as OR pairs and wraps each later pair in parentheses; every
        // copy of the value is quoted, with its inner quote escaped by a backslash.
        assertEquals("OR FROM \"a\\\"b\" (OR TO \"a\\\"b\" (OR CC \"a\\\"b\" (OR SUBJECT \"a\\\"b\" BODY \"a\\\"b\")))",
                builder.anyField("a\"b").toString());
    }

    @Test
    public void nonAsciiTextIsSentAsLiteralAndDatesInImapFormat() {
        SearchTerm subject = builder.string(ImapSearchTerms.SearchHeaderKey.SUBJECT, "\u00e9t\u00e9");
        assertFalse(subject.isAsciiOnly());
        // The announced literal size is the value's byte count in the default charset, not its
        // three characters.
        assertEquals("SUBJECT {" + "\u00e9t\u00e9".getBytes().length + "}\n\u00e9t\u00e9", subject.toString());
        SearchTerm since = builder.date(ImapSearchTerms.SearchDateKey.SINCE, new GregorianCalendar(2024, 0, 5).getTime());
        assertEquals("OR SINCE 05-Jan-2024 UNSEEN", builder.or(since, builder.basic(ImapSearchTerms.SearchFlagKey.UNSEEN)).toString());
    }

    @Test
    public void andTermInsideOrKeepsItsKeysTogether() {
        SearchTerm flaggedUnseen = builder.and(builder.basic(ImapSearchTerms.SearchFlagKey.FLAGGED), builder.basic(ImapSearchTerms.SearchFlagKey.UNSEEN));
        assertEquals("OR (FLAGGED UNSEEN) ANSWERED", builder.or(flaggedUnseen, builder.basic(ImapSearchTerms.SearchFlagKey.ANSWERED)).toString());
    }
}
