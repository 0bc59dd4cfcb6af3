/*
 * Holds one compiled pattern group, its per-pattern optional flags and three switches read by
 * QuoteDecorator.findQuote and decorate; patterns compile case-insensitive with DOTALL so . also
 * matches line breaks.
 */
package com.eldaren.email.quote;

import java.util.regex.Pattern;

class QuoteRule {
    private final Pattern[] patterns;
    private final boolean plainTextOnly;
    private final boolean replyOnly;
    private final boolean keepsEnd;
    private boolean[] optionalFlags;

    QuoteRule(String[] patterns, boolean plainTextOnly, boolean replyOnly, boolean keepsEnd) {
        this(patterns, null, plainTextOnly, replyOnly, keepsEnd);
    }

    /**
     * When given, optionalFlags needs at least one entry per pattern, as exactly patterns.length
     * values are copied; null makes every pattern required.
     */
    QuoteRule(String[] patterns, boolean[] optionalFlags, boolean plainTextOnly, boolean replyOnly, boolean keepsEnd) {
        int length = patterns.length;
        this.patterns = new Pattern[length];
        for (int i = 0; i < length; i++) {
            this.patterns[i] = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }

        this.plainTextOnly = plainTextOnly;

        this.replyOnly = replyOnly;

        this.keepsEnd = keepsEnd;

        this.optionalFlags = new boolean[length];
        if (optionalFlags == null) {
            for (int i = 0; i < this.optionalFlags.length; i++) {
                this.optionalFlags[i] = false;
            }
        } else {
            System.arraycopy(optionalFlags, 0, this.optionalFlags, 0, this.optionalFlags.length);
        }
    }

    QuoteMatcher newMatcher(String text) {
        return new QuoteMatcher(this, text);
    }

    Pattern[] getPatterns() {
        return this.patterns;
    }

    public boolean[] getOptionalFlags() {
        return this.optionalFlags;
    }

    /**
     * Returns keepsEnd; QuoteDecorator reads the rule switches only through these accessors, so
     * this value is what limits a rule to plain input.
     */
    boolean isPlainTextOnly() {
        return this.keepsEnd;
    }

    boolean isReplyOnly() {
        return this.replyOnly;
    }

    /**
     * Returns plainTextOnly, which decides whether decorate reports the match start or its end.
     */
    boolean isKeepsEnd() {
        return this.plainTextOnly;
    }
}
