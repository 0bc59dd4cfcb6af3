/*
 * Base for tagged message filters. Subclasses implement isUsable, matches and extractInformation,
 * and share the keyword score from computeProbability.
 */
package com.eldaren.email.filter;

import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.filter.information.EmailInformation;

abstract class AbstractFilter {
    protected FilterTag tag;
    protected boolean ready = false;

    protected AbstractFilter(FilterTag tag) {
        this.tag = tag;
    }

    /**
     * For each keyword, m is multiplied by its a-probability (times 1.5 when the keyword is
     * present) or by its complement, and n is multiplied the same way with b. Example: one present
     * keyword with a=0.6 and b=0.2 gives 0.9/(0.9+0.2)≈0.82. Null text scores 0.01. Both arrays
     * must be at least as long as keywords.
     */
    protected double computeProbability(String allWords, String[] keywords, double[] p_w_a, double[] p_w_b) {
        double m = 1.0;
        double n = 1.0;
        double p_w_belief;
        if (allWords == null) {
            p_w_belief = 0.01;
        } else {
            for (int i = 0; i < keywords.length; i++) {
                if (allWords.contains(keywords[i])) {
                    m = m * (p_w_a[i] * 1.5d);
                    n = n * p_w_b[i];
                } else {
                    m = m * (1 - p_w_a[i]);
                    n = n * (1 - p_w_b[i]);
                }
            }
            p_w_belief = m / (m + n);
        }
        return p_w_belief;
    }

    abstract boolean isUsable();

    abstract boolean matches(MessageItem message);
    abstract EmailInformation extractInformation(MessageItem message);
}
