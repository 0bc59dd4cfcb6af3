/*
 * Abstract base for IMAP search criteria. Each subclass writes its own text into a shared
 * StringBuilder through appendTo, so composite terms nest their children's output. toString
 * renders one term on its own. Builder is the way in from outside the package, because the
 * subclass constructors are package-private.
 */
package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapSearchTerms;


import java.util.Date;

public abstract class SearchTerm {

    /**
     * Text written before a term's arguments; subclasses that print none pass null.
     */
    protected String keyword;

    SearchTerm(String keyword) {
        this.keyword = keyword;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public abstract void appendTo(StringBuilder builder);

    public abstract boolean isAsciiOnly ();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    public final static class Builder {

        public SearchTerm and (SearchTerm... terms) {
            return new AndTerm(terms);
        }

        public SearchTerm or (SearchTerm... terms) {
            return new OrTerm(terms);
        }

        public SearchTerm date (ImapSearchTerms.SearchDateKey type, Date date) {
            return new DateTerm(type, date);
        }

        public SearchTerm string (ImapSearchTerms.SearchHeaderKey type, String text) {
            return new StringTerm(type, text);
        }

        public SearchTerm basic (ImapSearchTerms.SearchFlagKey type) {
            return new BasicTerm(type);
        }

        /**
         * Matches text in any of five fields through one OrTerm. It renders as OR FROM "t" (OR TO
         * "t" (OR CC "t" (OR SUBJECT "t" BODY "t"))).
         */
        public SearchTerm anyField (String text) {
            SearchTerm from = string(ImapSearchTerms.SearchHeaderKey.FROM, text);
            SearchTerm to = string(ImapSearchTerms.SearchHeaderKey.TO, text);
            SearchTerm cc = string(ImapSearchTerms.SearchHeaderKey.CC, text);
            SearchTerm subject = string(ImapSearchTerms.SearchHeaderKey.SUBJECT, text);
            SearchTerm body = string(ImapSearchTerms.SearchHeaderKey.BODY, text);

            return or(from, to, cc, subject, body);
        }

    }

}
