/*
 * Bundles the compiled parts of one quote marker with the flags QuoteDecorator uses to choose and
 * read it. plainTextOnly makes decorate report the match start instead of the end. htmlOnly keeps
 * the pattern off plain input and sets trimWhole. cutAtEnd keeps it off HTML input and makes
 * findQuote take the last match. QuoteMatcher reads the internal regexes and optionalFlags arrays
 * through the getters, not copies.
 */
package com.eldaren.email.analyze;

import java.util.regex.Pattern;

class QuotePattern {
    private final Pattern[] regexes;
    private final boolean plainTextOnly;
    private final boolean htmlOnly;
    private final boolean cutAtEnd;

    private boolean[] optionalFlags;

    QuotePattern(String[] regex, boolean isPlainText, boolean isHtml, boolean cutAtEnd) {
        this(regex, null, isPlainText, isHtml, cutAtEnd);
    }

    QuotePattern(String[] regex, boolean[] optionalFlags, boolean isPlainText, boolean isHtml, boolean cutAtEnd) {
        int length = regex.length;
        regexes = new Pattern[length];
        for (int i = 0; i < length; i++) {
            // With DOTALL, '.' crosses line breaks, so ".*?" in a header part can span lines.
            // CASE_INSENSITIVE lets "From" or "ORIGINAL MESSAGE" match in any case.
            regexes[i] = Pattern.compile(regex[i], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        this.plainTextOnly = isPlainText;
        this.htmlOnly = isHtml;
        this.cutAtEnd = cutAtEnd;

        this.optionalFlags = new boolean[length];

        if (optionalFlags == null) {
            for (int i = 0; i < this.optionalFlags.length; i++) {
                this.optionalFlags[i] = false;
            }
        } else {
            // Copies exactly regex.length flags, so a shorter flags array throws
            // IndexOutOfBoundsException and extra entries are ignored. The caller's array is never
            // shared.
            System.arraycopy(optionalFlags, 0, this.optionalFlags, 0, this.optionalFlags.length);
        }
    }

    QuoteMatcher newMatcher(String text){
        return new QuoteMatcher(this,text);
    }

    Pattern[] getRegexes() {
        return regexes;
    }

    public boolean[] getOptionalFlags() {
        return optionalFlags;
    }

    boolean isCutAtEnd() {
        return cutAtEnd;
    }

    boolean isHtmlOnly() {
        return htmlOnly;
    }

    boolean isPlainTextOnly() {
        return plainTextOnly;
    }
}
