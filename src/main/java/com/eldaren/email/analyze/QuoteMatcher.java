/*
 * Walks the matches of a QuotePattern's first regex over one text and extends each one by
 * requiring the remaining regexes after it, in order. matchStart and matchEnd are -1 until
 * findNext succeeds and again after a rejected chain, so getMatchedText must follow a true
 * findNext.
 */
package com.eldaren.email.analyze;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QuoteMatcher {
    String text;
    Matcher matcher;
    private int matchStart = -1;
    private int matchEnd = -1;
    final Pattern[] patterns;
    final boolean[] optionalFlags;

    QuoteMatcher(QuotePattern pattern, String text) {
        this.text = text;
        this.patterns = pattern.getRegexes();
        this.optionalFlags = pattern.getOptionalFlags();
        this.matcher = pattern.getRegexes()[0].matcher(text);
    }

    /**
     * Later parts are searched in the whole text from the current matchEnd, and each close-enough
     * part moves matchEnd to its own end. A missing optional part leaves matchEnd as it was. A
     * missing required part drops the candidate, and the first regex then resumes from its own
     * last match, not from the extended end.
     */
    synchronized boolean findNext() {
        while (matcher.find()) {
            matchStart = matcher.start();
            matchEnd = matcher.end();
            if (LogUtils.DEBUG) {
                LogUtils.debugFormat(LogUtils.LogCategory.QUOTE, "Matcher : %s", matcher.group());
            }

            boolean success = true;
            // each following part must start within 500 chars after the previous one
            for (int i = 1; i < patterns.length; i++) {
                Matcher m = patterns[i].matcher(text);
                if (m.find(matchEnd) && m.start() - matchEnd >= 0 && m.start() - matchEnd < 500) {
                    matchEnd = m.end();
                } else if (optionalFlags[i]) {
                    continue;
                } else {
                    success = false;
                    matchStart = -1;
                    matchEnd = -1;
                    break;
                }
            }
            if (success) {
                return true;
            }

        }
        return false;
    }

    synchronized String getMatchedText() {
        return text.substring(matchStart, matchEnd);
    }

    synchronized int getMatchStart() {
        return matchStart;
    }

    synchronized int getMatchEnd() {
        return matchEnd;
    }
}
