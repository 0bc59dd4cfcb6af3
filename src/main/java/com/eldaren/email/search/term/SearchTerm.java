/*
 * Base of a search criteria tree: each subclass writes itself into a shared StringBuilder through
 * appendTo, and the and/or terms recurse into their children, so toString on the root gives the
 * whole query string. Terms are built through TermFactory, whose methods wrap the package-private
 * constructors; and and or throw IllegalArgumentException for fewer than two terms.
 */
package com.eldaren.email.search.term;

import com.eldaren.email.imap.ImapSearchTerms.SearchDateKey;
import com.eldaren.email.imap.ImapSearchTerms.SearchFlagKey;
import com.eldaren.email.imap.ImapSearchTerms.SearchHeaderKey;

import java.util.Date;

public abstract class SearchTerm {
    /**
     * Null for AndTerm, which never writes it.
     */
    protected String keyword;

    SearchTerm(String keyword) {
        this.keyword = keyword;
    }

    public static TermFactory factory(){
        return new TermFactory();
    }

    public abstract boolean matches();

    public abstract void appendTo(StringBuilder builder);

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    public static final class TermFactory{
        public SearchTerm and(SearchTerm... terms){
            return new AndTerm(terms);
        }

        public SearchTerm or(SearchTerm... terms){
            return new OrTerm(terms);
        }

        public SearchTerm date(SearchDateKey key, Date date){
            return new DateTerm(key, date);
        }

        public SearchTerm field(SearchHeaderKey key, String value){
            return new FieldTerm(key, value);
        }

        public SearchTerm flag(SearchFlagKey key){
            return new FlagTerm(key);
        }

        /**
         * Matches the input in FROM, TO, CC, SUBJECT or BODY; with five terms OrTerm writes OR F
         * (OR T (OR C (OR S B))).
         */
        public SearchTerm anyField(String input){
            return or(field(SearchHeaderKey.FROM, input),
                    field(SearchHeaderKey.TO, input), field(SearchHeaderKey.CC, input),
                    field(SearchHeaderKey.SUBJECT, input), field(SearchHeaderKey.BODY, input));
        }
    }
}
