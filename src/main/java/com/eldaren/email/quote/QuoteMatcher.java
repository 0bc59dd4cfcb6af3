/*
 * Walks the accepted matches of one QuoteRule's pattern group over a text: the first pattern
 * proposes candidates and each later pattern must follow in order, extending the match end.
 * findNext advances it, after which getStart, getEnd and getMatchedText report that match.
 */
package com.eldaren.email.quote;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QuoteMatcher {
    private int matchStart = -1;
    private int matchEnd = -1;
    String text;
    final Pattern[] patterns;
    final boolean[] optionalFlags;
    Matcher matcher;

    QuoteMatcher(QuoteRule rule, String text) {
        this.text = text;
        this.patterns = rule.getPatterns();
        this.optionalFlags = rule.getOptionalFlags();
        this.matcher = rule.getPatterns()[0].matcher(text);
    }

    /**
     * A rejected candidate resets both bounds to -1 and the search resumes after it; a later call
     * continues after the first pattern's own end, not the extended end.
     */
    synchronized boolean findNext() {
        while (this.matcher.find()) {
            matchStart = this.matcher.start();
            matchEnd = this.matcher.end();
            if (Logger2.DEBUG) {
                Logger2.debugFormat(LogCategory.QUOTE, "Matcher : %s", this.matcher.group());
            }

            // each following pattern must start within 500 chars of the previous end
            boolean optionalMatched = true;
            // Example: "From: A<br>Sent: B<br>To: C<br>Subject: D<br>" passes with the Cc pattern
            // skipped as optional; a To line starting 500 or more characters after the Sent line
            // would drop the candidate.
            for (int i = 1; i < this.patterns.length; i++) {
                Matcher m = this.patterns[i].matcher(this.text);
                if (m.find(this.matchEnd) &&
                        m.start() - this.matchEnd >= 0 &&
                        m.start() - this.matchEnd < 500) {
                    this.matchEnd = m.end();
                } else {
                    if (!this.optionalFlags[i]) {
                        this.matchStart = -1;
                        this.matchEnd = -1;
                        optionalMatched = false;
                        break;
                    }
                }
            }
            if (optionalMatched) {
                return true;
            }
        }

        return false;
    }

    synchronized String getMatchedText() {
        return this.text.substring(this.matchStart, matchEnd);
    }

    synchronized int getStart() {
        return this.matchStart;
    }

    synchronized int getEnd() {
        return this.matchEnd;
    }
}
